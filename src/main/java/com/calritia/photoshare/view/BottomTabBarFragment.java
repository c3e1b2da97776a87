/*
 * Bottom tab bar that swaps a timeline fragment and a photos fragment inside R.id.tabcontent, and
 * whose middle tab starts the picture flow. That flow is a camera or gallery chooser, then the
 * image editor, then ShareActivity. onActivityResult moves from step to step by request code and
 * finally hands the decoded bitmap and caption to the timeline fragment's upload listener.
 * outputFileUri carries the current image location through every step and is also kept in step
 * with NavigatorActivity. currentTab stops repeated clicks on the same tab from running the
 * fragment transactions again.
 */
package com.calritia.photoshare.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.aviary.android.feather.FeatherActivity;
import com.flurry.android.FlurryAgent;
import com.calritia.photoshare.R;
import com.calritia.photoshare.activity.NavigatorActivity;
import com.calritia.photoshare.activity.PhotosActivity;
import com.calritia.photoshare.activity.ShareActivity;
import com.calritia.photoshare.activity.TimelineActivity;
import com.calritia.photoshare.util.BitmapUtil;
import com.calritia.photoshare.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BottomTabBarFragment extends Fragment {

    private
    LinearLayout tab1;
    private
    LinearLayout tab2;
    private
    LinearLayout tab3;

    /**
     * Request codes that onActivityResult uses to tell the chooser, editor and share results
     * apart.
     */
    private final int CAMERA_CAPTURE = 1;
    private final int ACTION_REQUEST_FEATHER = 2;
    private final int ACTION_SHARE = 4;
    /**
     * -1 means no tab has been shown yet, so the first goToTimeline always runs. 0 is the timeline
     * and 2 is photos; the picture tab never changes this value.
     */
    private int currentTab = -1;
    /**
     * First the camera output target, then replaced by the picked file or the editor's result, so
     * the share fallback decodes the latest image.
     */
    private Uri outputFileUri;

    private FragmentManager fragmentManager;
    private TimelineActivity timelineFragment;
    private PhotosActivity photosFragment;
    /**
     * The last decoded bitmap handed to the upload listener; it is recycled before the next share
     * result replaces it.
     */
    private Bitmap image;

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    public Uri getOutputFileUri() {
        return outputFileUri;
    }

    public void setOutputFileUri(Uri outputFileUri) {
        this.outputFileUri = outputFileUri;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The child fragment manager nests the tab fragments inside this fragment, not in the
        // activity.
        fragmentManager = getChildFragmentManager();
        View view = inflater.inflate(R.layout.tabfragment_layout, null);
        tab1 = (LinearLayout) view.findViewById(R.id.buttonTab1);
        tab2 = (LinearLayout) view.findViewById(R.id.buttonTab2);
        tab3 = (LinearLayout) view.findViewById(R.id.buttonTab3);

        tab1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToTimeline();
            }
        });

        tab2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToTakePicture();
            }
        });

        tab3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToPhotos();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows the timeline at start; currentTab is still -1 here, so the check in goToTimeline
        // passes.
        goToTimeline();
    }

    public interface UploadListener {

        void upload(Bitmap image);
    }

    /**
     * Delegates to the timeline fragment, which is created by the goToTimeline call in
     * onActivityCreated.
     */
    public int getTopBarHeigth() {
        return timelineFragment.getTopBarHeigth();
    }

    public void goToTimeline() {

        if (currentTab != 0) {
            tab1.setSelected(true);
            tab3.setSelected(false);
            FragmentTransaction ft;

            // The photos fragment is detached, which destroys its view but keeps the instance,
            // while the timeline is only hidden and shown, so its view survives tab switches.
            if (fragmentManager != null) {
                ft = fragmentManager.beginTransaction();
                if (photosFragment != null) {
                    ft.detach(photosFragment);
                    ft.commit();
                }

                if (timelineFragment == null) {
                    timelineFragment = new TimelineActivity();
                }

                ft = fragmentManager.beginTransaction();
                // On the first visit the timeline is added to the container; later visits show the
                // instance hidden by goToPhotos.
                if (timelineFragment.isAdded()) {
                    if (timelineFragment != null) {
                        ft.show(timelineFragment);
                        ft.commit();
                    }
                } else {
                    if (timelineFragment != null) {
                        ft.add(R.id.tabcontent, timelineFragment);
                        ft.commit();
                    }
                }
            }
            currentTab = 0;
        }
    }

    /**
     * Asks NavigatorActivity to create a target file and copies that uri. It then builds one
     * explicit camera intent per camera activity, each writing to that uri, and gallery pick
     * intents for apps whose package or class name contains "gallery". Any Throwable is printed
     * and logged to Flurry as an event named by its message.
     */
    private void goToTakePicture() {
        try {
            ((NavigatorActivity) getActivity()).setFileUri();
            this.outputFileUri = ((NavigatorActivity) getActivity()).getOutputFileUri();

            // Camera
            final List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = getActivity().getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            // One explicit intent per camera activity lets each appear as its own entry in the
            // chooser, all carrying the same EXTRA_OUTPUT uri.
            for (final ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                Log.d("capture picture uri", this.outputFileUri.getPath());
                intent.putExtra(MediaStore.EXTRA_OUTPUT, this.outputFileUri);
                cameraIntents.add(intent);
            }

            // Filesystem.
            final List<Intent> targetedShareIntents = new ArrayList<Intent>();
            final Intent share = new Intent(Intent.ACTION_GET_CONTENT);
            share.setType("image/*");
            final List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (final ResolveInfo info : resInfo) {
                    final Intent targetedShare = new Intent(Intent.ACTION_GET_CONTENT);
                    targetedShare.setType("image/*");
                    // Locale.US lowercasing keeps the match independent of the device locale; for
                    // example a package "com.android.Gallery3D" becomes "com.android.gallery3d"
                    // and matches.
                    if (info.activityInfo.packageName.toLowerCase(Locale.US).contains("gallery")
                            || info.activityInfo.name.toLowerCase(Locale.US).contains("gallery")) {
                        targetedShare.setPackage(info.activityInfo.packageName);
                        targetedShareIntents.add(targetedShare);
                    }
                }
            }

            // Then show the first gallery intent as the main Intent, or the plain pick when no
            // app is named gallery
            final Intent chooserIntent = Intent.createChooser(targetedShareIntents.isEmpty() ? share : targetedShareIntents.remove(0),
                    "Select Source");

            // Now add the camera intents
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toArray(new Parcelable[]{}));
            // This uses the same key as the previous putExtra and replaces it, so the extra
            // entries are the camera intents followed by the other gallery intents.
            cameraIntents.addAll(targetedShareIntents);
            // For example, with two camera apps and three gallery apps, the first gallery intent
            // is the main one and the extra entries are two cameras followed by the remaining two
            // galleries.
            chooserIntent
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

            ((NavigatorActivity) getActivity()).setOutputFileUri(this.outputFileUri);
            // Started through the host activity rather than this fragment, unlike the editor and
            // share steps, so the result first reaches the activity's onActivityResult.
            getActivity().startActivityForResult(chooserIntent, CAMERA_CAPTURE);

        } catch (Throwable e) {
            e.printStackTrace();
            FlurryAgent.logEvent(e.getMessage());
        }
    }

    private void goToPhotos() {
        if (currentTab != 2) {
            tab1.setSelected(false);
            tab3.setSelected(true);
            FragmentTransaction ft;
            if (fragmentManager != null) {
                ft = fragmentManager.beginTransaction();
                // The timeline is hidden, not removed, so goToTimeline can just show it again.
                if (timelineFragment != null) {
                    ft.hide(timelineFragment);
                    ft.commit();
                }

                ft = fragmentManager.beginTransaction();
                // The first visit adds a new photos fragment; later visits reattach the detached
                // instance, which rebuilds its view.
                if (photosFragment == null) {
                    photosFragment = new PhotosActivity();
                    ft.add(R.id.tabcontent, photosFragment);
                    ft.commit();
                } else {
                    if (photosFragment != null) {
                        ft.attach(photosFragment);
                        ft.commit();
                    }
                }
            }

            currentTab = 2;
        }
    }

    public void refreshComment(int position, String comment, String user) {
        timelineFragment.refreshComments(position, comment, user);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("fragment result", "****");
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled chooser, are ignored and leave
        // outputFileUri as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE) {
                Uri selectedImageUri;
                final boolean isCamera;
                // No data means the camera wrote straight to EXTRA_OUTPUT. Data with no action
                // means a picked item. Otherwise the action decides; for example a returned intent
                // whose action is ACTION_IMAGE_CAPTURE counts as camera.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }
                try {
                    if (isCamera) {

                        selectedImageUri = outputFileUri;
                        startAviary(selectedImageUri);

                    } else {
                        selectedImageUri = data.getData();
                        String filePath = Utils.getFilePath(getActivity().getContentResolver(), selectedImageUri);
                        this.outputFileUri = Uri.parse("file://" + filePath);
                        startAviary(this.outputFileUri);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure here, including a failed path lookup or decode, ends in a
                    // generic error dialog, and the editor is not opened.
                    Utils.errorDialog(getActivity(), "An error occured", true, null);
                }
            } else if (requestCode == ACTION_REQUEST_FEATHER) {
                Log.d(" aviary ", "***");
                // The editor's returned uri replaces outputFileUri, so the share fallback below
                // decodes the edited image.
                this.outputFileUri = data.getData();
                Log.d("uri ", this.outputFileUri.getPath());
                try {
                    // Decode or save errors are only printed; the share screen opens regardless.
                    Bitmap bitmap = BitmapFactory.decodeFile(this.outputFileUri.getPath());
                    Utils.saveBitmap(bitmap, getActivity().getBaseContext());
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                startShare(outputFileUri);
            } else if (requestCode == ACTION_SHARE) {
                if (image != null) {
                    image.recycle();
                }
                // Stays empty only if reading data throws before the extra is read; a missing
                // extra leaves it null.
                String caption = "";

                try {
                    Uri selectedImage = data.getData();
                    caption = data.getStringExtra("caption");
                    // Any Throwable here, such as null data or running out of memory on a
                    // full-size decode, falls through to a downsampled decode of outputFileUri.
                    image = BitmapFactory.decodeFile(selectedImage.getPath());
                } catch (Throwable e) {

                    // A bounds-only pass fills outWidth and outHeight without allocating pixels,
                    // so the scale can be chosen first.
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(this.outputFileUri.getPath(), options);
                    Log.d("widht height ", options.outWidth + " " + options.outHeight);

                    int width = Utils.getScreenSize(getActivity().getBaseContext());
                    // The screen width is the target for both sides. inSampleSize decodes 1/scale
                    // of each dimension; for example a 4000x3000 image with scale 4 decodes at
                    // 1000x750.
                    int scale = BitmapUtil.getScale(options.outWidth, options.outHeight, width, width);
                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;
                    options.inDensity = 180;

                    try {
                        image = BitmapFactory.decodeFile(this.outputFileUri.getPath(), options);
                    } catch (Throwable e1) {

                        e1.printStackTrace();
                    }
                }


                // The bitmap goes to the upload listener even when both decodes failed, in which
                // case image is null.
                if (timelineFragment != null)
                    timelineFragment.uploadListener.upload(image, caption);
            }
        }
    }

    public void startAviary(Uri selectedImageUri) {

        Bitmap bitmap = BitmapFactory.decodeFile(selectedImageUri.getPath());
        Utils.saveBitmap(bitmap, getActivity().getBaseContext());

        Intent newIntent = new Intent(getActivity().getBaseContext(), FeatherActivity.class);
        newIntent.setData(selectedImageUri);
        newIntent.putExtra("API_KEY", getString(R.string.AVIARY_API_KEY));
        newIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
        newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
        newIntent.putExtra("effect-enable-fast-preview", true);

        String[] features = new String[]{"SHARPNESS", "BRIGHTNESS", "CONTRAST", "SATURATION",
                "EFFECTS", "RED_EYE", "WHITEN", "DRAWING", "STICKERS", "TEXT", "BLEMISH", "MEME", "ADJUST", "ENHANCE", "COLORTEMP"};

        newIntent.putExtra("tools-list", features);
        // Started from this fragment, so the result comes back to this fragment's onActivityResult
        // under ACTION_REQUEST_FEATHER.
        startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);

    }

    public boolean getIsUploading() {
        return timelineFragment.isUploading();
    }

    public void startShare(Uri picUri) {
        Intent intent = new Intent(getActivity().getBaseContext(), ShareActivity.class);
        // The path is sent as a plain String under EXTRA_STREAM, not as a Uri.
        intent.putExtra(Intent.EXTRA_STREAM, picUri.getPath().toString());
        startActivityForResult(intent, ACTION_SHARE);
    }


    public void refreshTimeline() {
        timelineFragment.refreshTimeline();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
