/*
 * Gathers a kernel log dump and a fixed vlog directory into one timestamped zip under a module log
 * directory, and keeps that directory trimmed. collectAndZipLogs creates the text file, has the
 * collector's shell runner fill it, then streams it and the directory into the archive through the
 * recursive addToZip before deleting the sources and widening permissions on the zip.
 * trimOldZipFiles uses NewestFirstComparator to delete non-zip entries and all but the ten newest
 * archives. The directory path is hard-coded separately in createModuleLogDir and
 * collectAndZipLogs, so the two must stay in agreement.
 */
package app.logfile;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.talvebex.DeviceInfo;
import com.vivo.talvebex.TalveBexCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import vivo.util.VLog;

public class FileUtils {
    /**
     * Returns quietly when the path lists nothing, which covers a missing path or a plain file.
     * Example: with twelve zips and one .txt, the .txt is deleted, the twelve zips are sorted
     * newest first, and indexes 10 and 11 are deleted.
     */
    public static void trimOldZipFiles(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        List<File> fileList = new ArrayList<>();
        if (dir.exists() && dir.isDirectory()) {
            // anything that is not a zip archive is removed right away
            for (File child : files) {
                if (!child.getAbsolutePath().endsWith(".zip")) {
                    child.delete();
                    continue;
                }
                fileList.add(child);
            }
        }
        if (fileList.size() <= 10) {
            return;
        }
        // keep the ten newest archives, delete the rest
        Collections.sort(fileList, new NewestFirstComparator());
        // After sorting, index 10 onward holds the older archives; a failed delete is only logged,
        // so more than ten can remain.
        for (int i = 10; i < fileList.size(); i++) {
            boolean deleted = fileList.get(i).delete();
            if (!deleted) {
                VLog.d("FileUtils", "delete SurplusFiles file failed!");
            }
        }
    }

    /**
     * Returns the fixed directory path, or null if mkdirs fails or any step throws; chmodRecursive
     * runs on each call, even when the directory already existed.
     */
    public static String createModuleLogDir(Context context) {
        String dirPath = "/data/logData/modules/2800";
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    return null;
                }
            }

            TalveBexCollector.getInstance(context).chmodRecursive(dirPath);
            return dirPath;
        } catch (Exception e) {
            VLog.d("FileUtils", "make file error " + e.toString());
            return null;
        }
    }

    /**
     * Adds the pid of each running process whose package list holds packageName, using an exact
     * TextUtils.equals match; the break stops the scan of that process's list after its first
     * match. Any exception is swallowed and the set gathered so far is returned, which is empty
     * when the activity service or the process list is null.
     */
    public static Set<Integer> findProcessIdsByPackage(String packageName, Context context) {
        Set<Integer> processes = new HashSet<Integer>();
        try {
            ActivityManager amanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (amanager != null) {
                List<ActivityManager.RunningAppProcessInfo> plist = amanager.getRunningAppProcesses();
                if (plist != null) {
                    for (ActivityManager.RunningAppProcessInfo info : plist) {
                        String[] runningPackages = info.pkgList;
                        if (runningPackages != null) {
                            for (String pkg : runningPackages) {
                                if (TextUtils.equals(pkg, packageName)) {
                                    processes.add(info.pid);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return processes;
    }


    public static String collectAndZipLogs(Context context) {

        final long now = System.currentTimeMillis();

        String packageName = context.getPackageName().replace(".", "_");
        String kernelName = "/data/logData/modules/2800/" + packageName + "@" + now + ".txt";
        String zipFileName = "/data/logData/modules/2800/" + packageName + "@" + now + ".zip";

        File file = new File(kernelName);
        TalveBexCollector collector = TalveBexCollector.getInstance(context);

        try {
            // A leftover file with the same name is replaced so the dump starts empty; failures
            // here are only logged and collection goes on.
            if (file.exists()) {
                VLog.d("FileUtils", "remove log ,path" + kernelName);
                file.delete();
            }
            file.createNewFile();
            collector.chmodRecursive(kernelName);
        } catch (Exception e) {
            VLog.d("FileUtils", "make file error " + e.toString());
        }

        findProcessIdsByPackage(packageName, context);

        // The device check picks which shell command fills the text file; in the else branch dmesg
        // output is redirected into it.
        if (DeviceInfo.useAlternateLogCommand()) {
            collector.runShell("d4+jNFBL5Q3diRKkIQp7CZzd9Gy4qH5CSZvwe7z5NNGa485qhWyMP4BTlzBg1eApuhMf48gjeaYTjp4BBRqqs5s0udzKvV5ce4rE5/30wPuhrusfayqDi53TsSq/pXkthQPveNttK/zVArv5LayVKXuOPemXclwzMGtwIn1hWrpiJgATeu2F626r7djpUxPeU02oEwIeHRsBflFNr5SajivLrwZsJaIU5GGVClgi5R5D9Euye45H+xhTHCGmEabSNEd14MXAilEfVWMqj3pWA3oX6DGDmjTfBqaaqQ4QpleTYtZXKEdfkSmUtFgvKc5q+lkD0SGK5U5CqrZIiCZ3Zg==?" + kernelName);
        } else {
            collector.runShell("dmesg -S > " + kernelName);
        }
        final File vlogDir = new File("/data/vlog/1501/");
        ZipOutputStream out = null;
        // the text log and the vlog directory are zipped, then removed
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFileName));
            // Entries are named by bare file name, so the text file and every file found under the
            // vlog directory land at the archive root.
            addToZip(file.getParent() + File.separator, file.getName(), out);
            addToZip(vlogDir.getParent() + File.separator, vlogDir.getName(), out);
        } catch (Exception e) {
            VLog.d("FileUtils", "ZipFiles fail!!!!");
        } finally {
            // finish and close sit in separate try blocks so a failure in one still lets the other
            // and the deletes run.
            try {
                if (out != null) {
                    out.finish();
                }
            } catch (Exception e) {
                VLog.d("FileUtils", "zip file finish:" + e.toString());
            }
            try {
                if (out != null) {
                    out.close();
                }
                file.delete();
                vlogDir.delete();
            } catch (Exception e) {
                VLog.d("FileUtils", "zip file close:" + e.toString());
            }
            try {
                file.delete();
                vlogDir.delete();
            } catch (Exception e) {
                VLog.d("FileUtils", "zip file delete:" + e.toString());
            }
        }
        // Permissions are widened on the zip only after its stream has been closed.
        TalveBexCollector.getInstance(context).chmodRecursive(zipFileName);

        return zipFileName;
    }

    /**
     * Swapping the arguments to Long.compare sorts by lastModified descending, so the newest file
     * comes first; equal times compare as 0.
     */
    static class NewestFirstComparator implements Comparator<File> {
        @Override
        public int compare(File file1, File file2) {
            return Long.compare(file2.lastModified(), file1.lastModified());
        }
    }

    /**
     * Writes path+srcFile into zipOut under the entry name srcFile. A regular file becomes one
     * entry copied in 4096-byte chunks; anything else is listed and each child is recursed with
     * its bare name, so nested files also get flat entry names. A null zipOut makes the call a
     * no-op.
     */
    public static void addToZip(String path, String srcFile, ZipOutputStream zipOut) throws IOException {
        if (zipOut == null) {
            return;
        }
        File file = new File(path + srcFile);
        // Each step's failure is logged and the next step still runs, so the input stream is
        // closed even when writing fails; only a failure to open the file is thrown to the caller.
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(srcFile);
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                zipOut.putNextEntry(zipEntry);
            } catch (Exception e) {
                VLog.e("FileUtils", "putNextEntry error : " + e.getMessage());
            }

            int len;
            byte[] buffer = new byte[4096];
            try {
                while ((len = fileInputStream.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, len);
                }
            } catch (Exception e) {
                VLog.e("FileUtils", "write buffer error : " + e.getMessage());
            }
            try {
                zipOut.closeEntry();
            } catch (Exception e) {
                VLog.e("FileUtils", "closeEntry error : " + e.getMessage());
            }
            try {
                fileInputStream.close();
            } catch (Exception e) {
                VLog.e("FileUtils", "close file error : " + e.getMessage());
            }

        } else {
            String[] fileList = file.list();
            // An empty directory gets a single entry ending in the separator so it still appears
            // in the archive.
            if (fileList.length <= 0) {
                zipOut.putNextEntry(new ZipEntry(srcFile + File.separator));
                zipOut.closeEntry();
            }
            for (String fileName : fileList) {
                addToZip(path + srcFile + "/", fileName, zipOut);
            }
        }
    }
}
