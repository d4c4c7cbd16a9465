/*
 * Gathers diagnostic logs into zip archives in a fixed module directory and keeps that directory
 * small. packLogsToZip creates text files for kernel and logcat output and fills them with shell
 * commands run through IoSummary. It then zips them with a vlog directory and a database directory
 * using the recursive addFileToZip, deletes sources and sets permissions on the archive.
 * ensureLogDir creates the directory and trimZipFiles cuts it to the ten newest archives.
 * getPidsByPackage is a standalone lookup over running processes.
 */
package talvebex;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.talvebex.IoSummary;
import com.vivo.talvebex.SummaryUtils;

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
     * Orders files newest first by lastModified; files with equal times compare as equal, so their
     * relative order after sorting is unspecified.
     */
    static class ModifiedTimeComparator implements  Comparator<File>
    {
         @Override
         public int compare(File o1, File o2)
         {
             // 按修改时间降序，最新的文件排在前面
             return Long.compare(o2.lastModified(), o1.lastModified());
         }
    }

    /**
     * Trim files in disk, logFilePath: deletes non-zip files and keeps the 10 newest zip files.
     * @param logFilePath : disk path.
     */
    public static void trimZipFiles(String logFilePath) {
        File file = new File(logFilePath);
        File[] files = file.listFiles();
        // listFiles returns null when the path is not a readable directory, which ends the trim
        // before anything is deleted.
        if (files == null) {
            return;
        }
        List<File> fileList = new ArrayList<File>();
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File f : files) {
                    // Any entry whose path does not end in ".zip" is deleted regardless of age;
                    // only zip files count toward the limit.
                    if (!f.getAbsolutePath().endsWith(".zip")) {
                        f.delete();
                    } else {
                        fileList.add(f);
                    }
                }
            }
        }
        int fileNum = fileList.size();
        // Example: with 12 zip files the list is sorted newest first and indices 10 and 11, the
        // two oldest, are deleted; with 10 or fewer nothing more happens.
        if (fileNum <= 10) {
            return;
        }
        Collections.sort(fileList, new ModifiedTimeComparator());
        for (int i = 10; i < fileNum; ++i) {
            if (!fileList.get(i).delete()) {
                VLog.d("FileUtils", "delete SurplusFiles file failed!");
            }
        }
    }

    /**
     * Returns the directory path, or null if it could not be created or an exception occurred.
     * chmodRecursive runs on every call, even when the directory already existed.
     */
    public static String ensureLogDir(Context context) {
        String dirPath = "/data/logData/modules/2800";
        try {
            File file = new File(dirPath);
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    return null;
                }
            }
            IoSummary.getInstance(context).chmodRecursive("/data/logData/modules/2800");
            return dirPath;
        } catch (Exception e) {
            VLog.d("FileUtils", "make file error " + e.toString());
            return null;
        }
    }

    /**
     * Collects the pids of running processes that contain the given package.
     */
    public static Set<Integer> getPidsByPackage(String packageName, Context context) {
        // A set removes duplicate pids; the result is empty when nothing matches, the service is
        // unavailable, or any exception is swallowed below.
        Set<Integer> pids = new HashSet<>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses
                        = am.getRunningAppProcesses();
                if (runningAppProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
                        String[] pkgList = process.pkgList;
                        if (pkgList != null) {
                            for (String pkg : pkgList) {
                                // TextUtils.equals handles null on either side; the break stops
                                // after the first match because one match is enough to record the
                                // process's pid.
                                if (TextUtils.equals(pkg, packageName)) {
                                    pids.add(process.pid);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return pids;
    }

    public static String packLogsToZip(Context context, String prefix, String suff, int number) {
        long time = System.currentTimeMillis();
        String pkgName = context.getPackageName().replace(".", "_");
        String kernelLogPath = "/data/logData/modules/2800/kernel_log@" + time + ".txt";
        String mLogPath = "/data/logData/modules/2800/" + prefix + "@" + suff + ".txt";
        String zipFileName = "/data/logData/modules/2800/" + pkgName + "@" + number + ".zip";
        File file = new File(kernelLogPath);
        File logFile = new File(mLogPath);
        IoSummary ioSummary = IoSummary.getInstance(context);
        try {
            // A kernel log with the same millisecond timestamp is removed first. Failures while
            // creating or chmod-ing the two files are only logged, and packing continues.
            if (file.exists()) {
                VLog.d("FileUtils", "remove log ,path" + kernelLogPath);
                file.delete();
            }
            file.createNewFile();
            logFile.createNewFile();
            ioSummary.chmodRecursive(kernelLogPath);
            ioSummary.chmodRecursive(mLogPath);
        } catch (Exception e) {
            VLog.d("FileUtils", "make file error " + e.toString());
        }

        getPidsByPackage(pkgName, context);
        String logcat_cmd;
        String dmesg_cmd;
        // The plain form writes dmesg output to the kernel log and the last 20000 main-buffer
        // logcat lines in threadtime format to the logcat file. The other form uses opaque command
        // strings with the target path appended.
        if (!SummaryUtils.hasEncryptedCmd()) {
            dmesg_cmd =  "dmesg -S > " + kernelLogPath;
            logcat_cmd =  "logcat -v threadtime -b main -t 20000 > " + mLogPath;
        } else {
            dmesg_cmd =  "d4+jNFBL5Q3diRKkIQp7CZzd9Gy4qH5CSZvwe7z5NNGa485qhWyMP4BTlzBg1eApuhMf48gjeaYTjp4BBRqqs5s0udzKvV5ce4rE5/30wPuhrusfayqDi53TsSq/pXkthQPveNttK/zVArv5LayVKXuOPemXclwzMGtwIn1hWrpiJgATeu2F626r7djpUxPeU02oEwIeHRsBflFNr5SajivLrwZsJaIU5GGVClgi5R5D9Euye45H+xhTHCGmEabSNEd14MXAilEfVWMqj3pWA3oX6DGDmjTfBqaaqQ4QpleTYtZXKEdfkSmUtFgvKc5q+lkD0SGK5U5CqrZIiCZ3Zg==?"
                    + kernelLogPath;
            logcat_cmd = "ivo1tInP95luC9QqHYMhIgW/UBObbj84ALhT0xnstObpfWdS/NA4YGBr69DC/RCIhf1dh7dpRR98ovfvc/Cc5eU/IG34fnG5CDngNZvqw4j6RXlnWkk9iAEL5KzSIqufkNs4fEX0y/8PJ4tzbfHCR85LCAIYFkcD4Jm5MZY1VqqK4tdiy15JBS4bwDhfK4aGumRaNZKzgg79tXje8H0PaOu+0j3aeFiCPn1bMra6z6dUK7gZoxVQHa5rPC5yZo0CTwDaO75IToyjLmyRqiWJ7YOm2I4zp9CzCK452VT3cyh2eLyArYOCrE4raQEP1VO+gSrPUPYtnvyAAahcWnHuYA==?"
                    + mLogPath;
        }
        // dmesg runs before logcat, and both run before any zipping starts.
        ioSummary.runShell(dmesg_cmd);
        ioSummary.runShell(logcat_cmd);
        File vlogFiles = new File("/data/vlog/1501/");
        File databaseFiles = new File("/data/user/0/com.vivo.talvebex/databases");

        ZipOutputStream zos = null;
        try {
            // Top-level entries are named by bare file name, and the two directories are added
            // recursively.
            zos = new ZipOutputStream(new FileOutputStream(zipFileName));
            addFileToZip(logFile.getParent() + File.separator, logFile.getName(), zos);
            addFileToZip(file.getParent() + File.separator, file.getName(), zos);
            addFileToZip(vlogFiles.getParent() + File.separator, vlogFiles.getName(), zos);
            addFileToZip(databaseFiles.getParent() + File.separator, databaseFiles.getName(), zos);
        } catch (Exception e) {
            VLog.d("FileUtils", "ZipFiles fail!!!!" + e.getMessage());
        } finally {
           // finish and close each have their own try so that a failure in finish still lets close
           // run. Source deletion follows close.
           if (zos != null) {
                try {
                    zos.finish();
                } catch (Exception e) {
                    VLog.d("FileUtils", "zip file finish:" + e.toString());
                }
            }
            try {
                if (zos != null) {
                    zos.close();
                }
                file.delete();
                vlogFiles.delete();
                databaseFiles.delete();
            } catch (Exception e) {
                VLog.d("FileUtils", "zip file close:" + e.toString());
            }
        }
        // Permissions are set on the archive path, and that path is returned even if zipping
        // failed partway.
        IoSummary.getInstance(context).chmodRecursive(zipFileName);

        return zipFileName;
    }

    /**
     * path must end with a separator, since it is joined directly to srcFile. File entries are
     * named by srcFile alone. Example: path "/data/vlog/" with srcFile "1501" gives a child
     * "/data/vlog/1501/a.log" stored as entry "a.log".
     */
    public static void addFileToZip(String path, String srcFile, ZipOutputStream zos) throws IOException {
        if (zos == null) {
            return;
        }
        File file = new File(path + srcFile);
        // Anything that is not a regular file, including a missing path, goes to the folder
        // branch, where list() returns null for a missing path and the call ends.
        boolean isFile = file.isFile();
        if (isFile) {
            ZipEntry zipEntry = new ZipEntry(srcFile);
            FileInputStream fis = new FileInputStream(file);
            try {
                // Each step is caught on its own, so a failed read still closes the entry and the
                // input stream. A failed putNextEntry lets the bytes go wherever the stream
                // currently is.
                zos.putNextEntry(zipEntry);
            } catch (Exception e) {
                VLog.e("FileUtils", "putNextEntry error : " + e.getMessage());
            }
            byte[] buffer = new byte[4096];
            int temp = 0;
            try {
                while ((temp = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, temp);
                }
            } catch (Exception e) {
                VLog.e("FileUtils", "write buffer error : " + e.getMessage());
            }

            try {
                zos.closeEntry();
            } catch (Exception e) {
                VLog.e("FileUtils", "closeEntry error : " + e.getMessage());
            }

            try {
                fis.close();
            } catch (Exception e) {
                VLog.e("FileUtils", "close file error : " + e.getMessage());
            }
        } else {
            //folder
            String fileList[] = file.list();
            if (fileList == null) {
                return;
            }
            if (fileList.length <= 0) {
                // An empty directory still gets an entry ending in the separator, so it appears in
                // the archive.
                zos.putNextEntry(new ZipEntry(srcFile + File.separator));
                zos.closeEntry();

            }

            for (String childFile : fileList) {
                // Recursion appends srcFile and "/" to the path, so children are looked up inside
                // this directory.
                addFileToZip(path + srcFile + "/", childFile, zos);
            }
        }
    }

}
