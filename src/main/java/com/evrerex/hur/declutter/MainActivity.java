/*
 * Runs the screen that finds and deletes repeated images in one storage folder. Once the storage
 * permission is granted, or directly below API level M, populatAdapter lists every folder holding
 * supported images on a background task. The spinner shows their last names, while listDir keeps
 * the full paths at the same positions. The start button hashes the chosen folder with
 * ExploreDirectory.FindDuplicates in findDuplicateImageAsyncClass. Its result handler keeps the
 * first path of each hash group, puts the rest in mListImages, reveals the delete menu item and
 * has loadGridAsyncClass decode thumbnails into the grid.
 */
package com.evrerex.hur.declutter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Full folder paths from explora, index-aligned with the spinner entries, so the spinner
     * position picks the path to search. It stays null until a scan runs on mounted storage.
     */
    List<String> listDir = null;
    ProgressDialog progressDialog;
    Spinner idSpinner;
    GridViewAdapter gridViewAdapter;
    GridView idGrid;
    /**
     * Paths of the extra copies found by the last search, which are the ones the grid shows and
     * the delete action removes.
     */
    ArrayList<String> mListImages;
    Button btnStart;
    ImageView ivDelete;
    ActionBar actionBar;
    private AdView mBannerAd;
    private static final int REQUEST_WRITE_PERMISSION = 786;
    /**
     * Kept from onCreateOptionsMenu because the search start and its result handler toggle the
     * delete item through it, so both expect the menu to exist already.
     */
    Menu optionsMenu;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only a grant of the first requested permission starts the scan. Otherwise the spinner
        // stays empty and listDir stays null, which makes the start button do nothing.
        if (requestCode == REQUEST_WRITE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The folder scan runs on a background thread.
            populatAdapter();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBannerAd = findViewById(R.id.banner_AdView);

        final String storagePath = Environment.getExternalStorageDirectory().toString();
        File file = new File(storagePath);
        file.listFiles();
        btnStart = findViewById(R.id.btnStart);
        idSpinner = findViewById(R.id.idSpinner);
        idGrid = findViewById(R.id.idGrid);
        idGrid.setVisibility(View.GONE);
        requestPermission();

        actionBar = getSupportActionBar();
        actionBar.setTitle("Declutter");
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Searching");
        showBannerAd();
    }

    private void requestPermission() {
        // Below API level M the permission is granted at install, so the scan starts at once. From
        // M onward it waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_PERMISSION);
        }
        else
            populatAdapter();
    }

    private void showBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID")
                .build();
        mBannerAd.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Hidden until a search finds at least one duplicate group.
        menu.findItem(R.id.delete).setVisible(false);
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    //Catching Actionbar Menu Item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Obtaining  menu item ID
        int itemID = item.getItemId();

        //Running switch statement to run on each item
        switch (itemID) {
            case R.id.delete:
                btnDelete_onClick();
                break;

            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }




    public void btnStart_onClick(View v) {
        int index = idSpinner.getSelectedItemPosition();
        // No folder to search yet
        if (listDir == null || index < 0 || index >= listDir.size()) {
            return;
        }
        progressDialog.show();
        // Hides delete while the new search runs. The result handler shows it again only if
        // duplicates turn up.
        optionsMenu.findItem(R.id.delete).setVisible(false);
        findDuplicateImageAsyncClass findDuplicate = new findDuplicateImageAsyncClass();
        findDuplicate.execute(listDir.get(index));
    }

    /**
     * Scans for folders on a background thread and fills the spinner on the main thread.
     */
    public void populatAdapter() {
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                // Runs the whole recursive walk off the main thread, and also assigns listDir as a
                // side effect.
                return getFolderNames();
            }

            @Override
            protected void onPostExecute(List<String> folderNames) {
                ArrayAdapter<String> spinnerAdapter =
                        new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item, folderNames);
                idSpinner.setAdapter(spinnerAdapter);
            }
        }.execute();
    }

    public List<String> getFolderNames() {

        String path = Environment.getExternalStorageDirectory().toString();
        String state = Environment.getExternalStorageState();
        ArrayList<String> folderName = new ArrayList<>();
        ExploreDirectory directory = new ExploreDirectory();
        String[] subFolders;
        // Unmounted storage yields an empty list and leaves listDir unchanged.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File root = new File(path);
            try {
                listDir = directory.explora(root);
                for (String s : listDir) {
                    subFolders = s.split("/");
                    // Only the last segment is shown, e.g. /storage/DCIM/Camera becomes Camera.
                    // Two folders with the same name therefore appear twice but still map to
                    // different paths by position.
                    folderName.add(subFolders[subFolders.length - 1]);

                }
            } catch (InterruptedException e) {
                // An interrupted scan leaves listDir unassigned and returns an empty list.
                e.getMessage();
            }
        }
        return folderName;
    }

    /**
     * Decodes each path in mListImages at thumbnail size, paired with its path for the grid.
     */
    private ArrayList<ImageItem> getData() {
        final ArrayList<ImageItem> imageItems = new ArrayList<>();
        int i = 0;
        for (String path: mListImages) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = calculateInSampleSize(94, 64, path);
                Bitmap bitmap = BitmapFactory.decodeFile(path,options);
                imageItems.add(new ImageItem(bitmap, path));
                i++;
            }
            catch(Exception e) {
                // i counts successful decodes only, so the logged index is the position the failed
                // image would have had among the grid items.
                Log.d("TooLarge", path + " at index" + i);
            }
        }
        return imageItems;
    }

    /**
     * Takes one folder path and returns null if the search is interrupted. onPostExecute then
     * skips all work.
     */
    public class findDuplicateImageAsyncClass extends AsyncTask<String, Void,Map<String,ArrayList<String>>>{
        @Override
        protected Map<String,ArrayList<String>> doInBackground(String... params) {
            File directory = new File(params[0]);
            ExploreDirectory explore = new ExploreDirectory();
            Map<String,ArrayList<String>> duplicates = null;
            try {
                duplicates = explore.FindDuplicates(directory);
            } catch (InterruptedException e) {

            }
            return duplicates;
        }

        @Override
        protected void onPostExecute(Map<String,ArrayList<String>> duplicates) {
            if(duplicates != null) {
                mListImages = new ArrayList<String>();
                try {
                    for(Map.Entry<String, ArrayList<String>> group : duplicates.entrySet()) {
                        // A group with one path has no copies. For a group [a, b, c] the loop
                        // skips a and queues b and c, so one copy of every image is left. Which
                        // path comes first depends on which hashing task finished first.
                        if (group.getValue().size()>1) {
                            optionsMenu.findItem(R.id.delete).setVisible(true);
                            for(int i=1; i<group.getValue().size();i++){
                                Log.d("FilePath : ", group.getValue().get(i));
                                mListImages.add(group.getValue().get(i));
                                idGrid.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    if (mListImages.size()==0)  {
                        Toast.makeText(MainActivity.this, "No Duplicates Found", Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Error 404: Please Rerun!", Toast.LENGTH_LONG).show();
                }
                finally {
                    // Runs whether or not duplicates were found, so the dialog always closes and
                    // the grid is rebuilt from the new list, which empties it when none were
                    // found.
                    progressDialog.dismiss();
                    idGrid = findViewById(R.id.idGrid);
                    new loadGridAsyncClass().execute();
                }

            }
        }
    }

    /**
     * Decodes the thumbnails of mListImages on a background thread and shows them in the grid on
     * the main thread.
     */
    public class loadGridAsyncClass extends AsyncTask<Void, Void, ArrayList<ImageItem>> {
        @Override
        protected ArrayList<ImageItem> doInBackground(Void... params) {
            // Decoding stays off the main thread, and the adapter is built from the result on the
            // main thread.
            return getData();
        }

        @Override
        protected void onPostExecute(ArrayList<ImageItem> imageItems) {
            // A new adapter replaces the old one, so the grid shows exactly the current
            // mListImages.
            gridViewAdapter = new GridViewAdapter(MainActivity.this, R.layout.grid_item_layout, imageItems);
            idGrid.setAdapter(gridViewAdapter);
        }
    }

    /**
     * Same sizing as ExploreDirectory.calculateInSampleSize, used by getData with the same 94x64
     * target. For a 640x480 image: 2 gives 320x240 and 4 gives 160x120. At 8 the height is 60, no
     * longer above 64, so 8 is returned.
     */
    public int calculateInSampleSize(int reqWidth, int reqHeight, String imagePath) {
        // Raw height and width of image
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            // Double inSampleSize while both scaled dimensions are still larger than requested.
            while ((height / inSampleSize) > reqHeight
                    && (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public void  btnDelete_onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(R.string.dialog_message)
                .setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only paths that could not be deleted stay listed, so the rebuilt grid shows just
                // those. The list is replaced, not changed, as a thumbnail task may still read it.
                ArrayList<String> notDeleted = new ArrayList<String>();
                for(int i = 0; i < mListImages.size(); i++) {
                    File file = new File(mListImages.get(i));
                    // delete reports failure by returning false rather than throwing, for instance
                    // when the file no longer exists.
                    if (!file.delete()) {
                        notDeleted.add(mListImages.get(i));
                    }
                }
                mListImages = notDeleted;
                idGrid = findViewById(R.id.idGrid);
                // Rebuilds the grid from the replaced list, while the delete menu item stays
                // visible.
                new loadGridAsyncClass().execute();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //User cancelled the dialog
            }
        });
        //Get the AlertDialog from Create()
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Rebuilds the progress dialog with the same message onCreate gives it.
     */
    public void Progress_Dialog() {
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMessage("Searching");
    }
}
