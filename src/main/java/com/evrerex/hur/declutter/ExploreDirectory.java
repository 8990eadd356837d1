/*
 * Walks storage folders to find which ones hold images, and groups the images of one folder by
 * perceptual hash so that repeats can be found. explora recurses through subfolders, skipping any
 * entry named .thumbnails or Android, and records the distinct parent folder of every file whose
 * extension names a SupportedFileFormat constant. FindDuplicates looks only at the files directly
 * inside one folder. Both spread per-file work over a fixed pool sized to the processor count,
 * share one result collection guarded by synchronized, and wait up to one minute for the pool
 * before returning it.
 */
package com.evrerex.hur.declutter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ExploreDirectory
{
    /**
     * Accumulator shared by the whole recursion and by the pool threads. It lives as long as the
     * instance, so a second explora call on the same object adds to the folders already found. Its
     * order follows task completion, not the folder walk.
     */
    ArrayList<String> lstDir = new ArrayList<>();
    public List<String> explora(File root) throws InterruptedException {
        final File[] list = root.listFiles();
        // Unreadable directories have no listing
        if (list == null) {
            // The shared list is returned as it stands, so a subfolder that cannot be listed
            // simply adds nothing.
            return lstDir;
        }
        final int NUM_CORES =Runtime.getRuntime().availableProcessors();
        // Each call, including every recursive one, makes its own pool, so a deep tree has several
        // pools alive at once while outer calls wait on inner ones.
        final ExecutorService executorService = Executors.newFixedThreadPool(NUM_CORES);
        try {
            for (final File f : list)
            {
                // Only the last path segment is compared, so a folder named Android or .thumbnails
                // is skipped at any depth, along with everything under it.
                String[] directoryName = f.getAbsolutePath().split("/");
                if (!((directoryName[directoryName.length-1].equals(".thumbnails")) ||
                        (directoryName[directoryName.length-1].equals("Android")))) {
                    if (f.isDirectory()) {
                        // The returned list is ignored because the recursion fills the same
                        // lstDir. This call's tasks finish before it returns, but tasks already
                        // queued by the enclosing call may still be running, hence the locking
                        // below.
                        explora(f);
                    } else if (checkFileExtention(f.getName())) {
                        executorService.submit(new Runnable() {
                            @Override

                            public void run() {
                                // Keeps the path up to the last slash, e.g.
                                // /storage/DCIM/Camera/a.jpg gives /storage/DCIM/Camera.
                                String directory = f.getAbsolutePath().substring
                                        (0, f.getAbsolutePath().lastIndexOf('/'));
                                synchronized (lstDir) {
                                    // One entry per folder however many images it holds. The check
                                    // and the add must stay under one lock, or two threads could
                                    // both add the same folder.
                                    if (!lstDir.contains(directory)) {
                                        lstDir.add(directory);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } finally
        {
            executorService.shutdown();
            // Waits at most one minute, and whatever tasks have finished by then decide what is
            // returned.
            executorService.awaitTermination(1, TimeUnit.MINUTES);
        }
        return lstDir;
    }

    /**** <summary>
     This Function Check the file extension if its supported.
     </summary>
     <param name="filename">Name of the image.</param>
     <returns> bool  </returns>
     */

    private boolean checkFileExtention(String filename) {
        boolean supported = false;
        String ext = getFileExtention(filename);
        if (ext != null) {
            try {
                // Matching goes by constant name after upper-casing with Locale.ROOT, so photo.JPG
                // and photo.jpg both match JPG. A name like archive.zip makes valueOf throw, which
                // leaves the result false. The filesuffix strings are not consulted.
                if ((SupportedFileFormat.valueOf(ext.toUpperCase(Locale.ROOT))) != null) {
                    supported = true;
                }
            } catch (IllegalArgumentException iae) {

            }
        }
        return supported;
    }

    /****
     <summary>
     Returns the file extension given the file.
     </summary>
     <param name="f">The image file.</param>
     <returns> String extesnion </returns>
     */
    public String getFileExtention(File f) {
        return getFileExtention(f.getName());
    }

    /****
     * <summary>
     Returns the file extension given the file name.
     </summary>
     <param name="fileName">Name of the image.</param>
     <returns> String extesnion </returns>
     */
    public String getFileExtention(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // No dot, or a dot only at index 0, gives null, so .nomedia has no extension. A trailing
        // dot gives an empty string, which matches no constant.
        return dotIndex > 0 ? fileName.substring(dotIndex + 1) : null;
    }

    /****  <summary>
     Main Method exposed to the application to detect duplicated images in the folder.
     </summary>
     <param name="root"> </param>
     <returns> Map<String,ArrayList<String>></returns> */

    public Map<String, ArrayList<String>> FindDuplicates(File root) throws InterruptedException {
        // Not recursive: only entries directly inside root are considered.
        final File[] filesInDirectory = root.listFiles();
        final int NUM_CORES = Runtime.getRuntime().availableProcessors();
        final Map<String, ArrayList<String>> duplicateImageDictionary = new HashMap<String, ArrayList<String>>();
        // A folder that is gone or unreadable has no listing, so it has no duplicates.
        if (filesInDirectory == null) {
            return duplicateImageDictionary;
        }
        final ExecutorService executorService = Executors.newFixedThreadPool(NUM_CORES);
        try {
            for (final File f : filesInDirectory)
            {
                if (checkFileExtention(f.getName()))
                {
                    // Each file gets its own hasher, so the threads share nothing but the map.
                    final ImagePHash pHash = new ImagePHash(16,8);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decoding runs here on the calling thread at a reduced size, and only the
                    // hashing runs in the pool.
                    options.inSampleSize = calculateInSampleSize(94,64, f.getAbsolutePath());
                    final Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                    // Files that fail to decode are left out of the result entirely.
                    if(bm!= null) {
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                String pHashString = pHash.culcPHash(bm);
                                synchronized (duplicateImageDictionary) {
                                    if (!duplicateImageDictionary.containsKey(pHashString)) {
                                        duplicateImageDictionary.put(pHashString, new ArrayList<String>());
                                    }
                                    // Paths whose hashes are equal strings collect under one key.
                                    // A key holding a single path means that image has no match.
                                    duplicateImageDictionary.get(pHashString).add(f.getAbsolutePath());
                                }
                            };
                        });
                    }
                }
            }
        }
        finally {
            executorService.shutdown();
            executorService.awaitTermination(1, TimeUnit.MINUTES);
        }
        return duplicateImageDictionary;
    }

    /**** <summary>
     Calculate a value for sub-sampling image based on the required height and width.
     </summary>
     */
    public int calculateInSampleSize(int reqWidth, int reqHeight, String imagePath) {
        // Raw height and width of image
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Starts at 2, so even an image already no larger than the request is halved.
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            // Double inSampleSize while both scaled dimensions are still larger than requested.
            while ((height / inSampleSize) > reqHeight
                    && (width / inSampleSize) > reqWidth) {
                // For a 1000x800 image and a 94x64 request: 2 gives 500x400, 4 gives 250x200 and 8
                // gives 125x100. At 16 the height is 50, no longer above 64, so 16 is returned.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    /**
     * Extensions accepted by checkFileExtention, looked up by constant name.
     */
    public enum SupportedFileFormat
    {
        TIF("tif"),GIF ("gif"),PNG ("png"),RAW ("raw"),JPG("jpg"),JPEG("jpeg");
        private String filesuffix;
        private SupportedFileFormat(String filesuffix){ this.filesuffix=filesuffix;}
        public String getFilesuffix(){
            return filesuffix;
        }
    }
}
