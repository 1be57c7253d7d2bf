/*
 * Downloads a URL into dir/fileName on the calling thread, blocking until done. Progress goes to
 * the listener as a whole-number percent while bytes arrive. The call then ends with exactly one
 * report: onDownloadSuccess or onDownloadFailed.
 */
package com.tw.beldelio.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownLoader {

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception exception);

        void onDownloading(int progress);
    }

    public void download(String url, String dir, String fileName, OnDownloadListener listener) {
        File file = new File(dir, fileName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200, including other 2xx codes, becomes an IOException. The
            // catch below reports it as a failed download.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
            // open fails and is reported as a failed download.
            file.getParentFile().mkdirs();
            // This is -1 when the server sends no length. In that case the loop writes the file
            // but sends no progress reports.
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (total > 0) {
                        // The multiplication is done in long, so large files do not overflow.
                        // Example: with total 20000, the first 8192-byte read reports
                        // 8192*100/20000 = 40. The same percent can be reported twice in a row.
                        listener.onDownloading((int) (done * 100 / total));
                    }
                }
            }
        } catch (IOException e) {
            listener.onDownloadFailed(e);
            return;
        }
        // This runs only after the try-with-resources has closed the output stream, so the file is
        // complete when the listener gets it.
        listener.onDownloadSuccess(file);
    }
}
