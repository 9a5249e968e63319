/*
 * Downloads a URL into a temporary file under the external-storage download folder, optionally
 * resuming from the temp file's current length with an HTTP Range header, then renames the
 * finished temp file to the destination. Progress percentages and the final path go to a
 * DownloadListener. Calling setStop from another thread ends the read loop and discards the
 * partial file. Resuming relies on the temp file surviving between calls made with append true.
 */
package com.velnetia.webapp.util;

import android.os.Environment;

import com.velnetia.webapp.model.Memory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 断点续传支持的下载工具
 */
public class DownloadUtils {
	private static final int DATA_BUFFER = 8192;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int DATA_TIMEOUT = 60000;
	/**
	 * Name of the temporary file inside Memory.DIR_DOWNLOAD; the second constructor lets separate
	 * downloads use separate temp files.
	 */
	private String tempFile = "shopappinc.tmp";
	/**
	 * Volatile so a setStop call from another thread is seen by the read loop.
	 */
	private volatile boolean isStop = false;
	
	public DownloadUtils(){
	}
	
	public DownloadUtils(String tempFile){
		this.tempFile = tempFile;
	}
	
	public static String getApkNameByUrl(String url){
		// Returns the text after the last slash, e.g. ".../app-2.apk" gives "app-2.apk"; a URL
		// without a slash comes back whole.
		return url.substring(url.lastIndexOf("/")+1);
	}
	
	/**
	 * 下载远程文件
	 * @param urlStr 远程文件url
	 * @param dest 目标文件
	 * @param append 是否支持断点续传，true支持，false不支持
	 * @param downloadListener 下载进度监听
	 * @return true下载成功完整，false下载的不完整
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public boolean download(String urlStr, File dest, boolean append, DownloadListener downloadListener) throws Exception{
		// Resets the stop flag so an earlier cancel does not abort this call.
		isStop = false;
        int currentSize = 0;
        long totalSize = 0;
        File tmpFile = new File(Environment.getExternalStorageDirectory()+"/"+Memory.DIR_DOWNLOAD+"/"+tempFile);
        // Without append, both the old temp file and the destination are removed so the download
        // starts from zero.
        if(!append && tmpFile.exists()&&tmpFile.isFile()){
        	tmpFile.delete();
        }
        if(!append && dest.exists()&&dest.isFile()){
        	dest.delete();
        }
        if(append && tmpFile.exists()){
        	if(tmpFile.exists()){
        		FileInputStream fis = null;
        		try {  
        			fis = new FileInputStream(tmpFile);  
        			// available() on a freshly opened stream is taken as the number of bytes
        			// already on disk, which becomes the Range start.
        			currentSize = fis.available();  
        		} catch (IOException ioe) {  
        			throw ioe;
        		} finally {  
        			if (fis != null)  
        				fis.close();  
        		}  
        	}
        }
        HttpClient httpClient = null;
        HttpResponse response = null;
        InputStream is = null;
        FileOutputStream os = null;
        boolean success = true;
        try {
	    	HttpGet request = new HttpGet(urlStr);
	    	if (currentSize > 0) {
	            // Asks for the remainder, e.g. 50000 bytes on disk gives "bytes=50000-"; a server
	            // that honours the range replies 206.
	            request.addHeader("RANGE", "bytes=" + currentSize + "-");
	        }
	    	
	    	HttpParams params = new BasicHttpParams();
	    	HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
	    	HttpConnectionParams.setSoTimeout(params, DATA_TIMEOUT);
	    	
	    	httpClient = new DefaultHttpClient(params);
	    	response = httpClient.execute(request);
	    	int status = response.getStatusLine().getStatusCode();
	    	// Any other status skips the read loop, leaving totalSize at 0 so the call returns
	    	// false.
	    	if (status == 200 || status == 206) {
	    		is = response.getEntity().getContent();
	            // For a 206 reply this is the length of the remaining part only, so the percentage
	            // measures progress within this request.
	            long remoteSize = response.getEntity().getContentLength();
	            Header header = response.getFirstHeader("Content-Encoding");
	            if(header != null && header.getValue().equalsIgnoreCase("gzip")) {
	            	is = new GZIPInputStream(is);
	            }
	            // 206只返回续传部分，接在临时文件已有的内容后
	            os = new FileOutputStream(tmpFile, status == 206);
	            byte[] buffer = new byte[DATA_BUFFER];
                int readSize = 0;
                do{
                	readSize = is.read(buffer);
                	if(readSize <= 0)
                		break;
                	if(isStop){
                		// 取消下载时按未下载处理
                		totalSize = 0;
                		break;
                	}
                    os.write(buffer, 0, readSize);
                    os.flush();
                    totalSize+=readSize;
                    if(downloadListener != null && remoteSize > 0){
                    	// Per-request percent, e.g. 4096 of 16384 bytes gives 25; skipped when the
                    	// length is unknown (-1) or zero.
                    	int per = (int) (100*totalSize/remoteSize);
                    	downloadListener.downloading(per);
                    }
                } while(true);
	    	}
        } catch (Exception e) {
        	// 出错时不抛出，按下载不完整处理
        	success = false;
        } finally{
        	// Streams are closed and the connection manager shut down whether the loop ended
        	// normally, by stop, or by an exception.
        	if(os != null)
        		os.close();
        	if(is != null)
        		is.close();
        	if(httpClient != null)
        		httpClient.getConnectionManager().shutdown();
        }
        // Nothing written (no data, stopped, or a status other than 200/206) counts as failure and
        // deletes the temp file; an exception after some bytes keeps success false but leaves the
        // temp file for a later resume.
        if(totalSize==0){
        	success = false;
        	tmpFile.delete();
        }
        if(success){
        	// The listener only hears about the file if the rename worked, but the method still
        	// returns true when the rename fails.
        	File newApkFile = covertTempToApk(tmpFile, dest);
        	if(newApkFile != null && downloadListener != null)
        		downloadListener.downloaded(newApkFile.getAbsolutePath());
        }
        return success;
	}
	
	/**
	 * If the destination exists, picks the first free name "name(i).apk" for i from 1 to 99, e.g.
	 * update.apk becomes update(1).apk; a name without a dot, all 99 names taken, or a failed
	 * rename yields null.
	 */
	private File covertTempToApk(File tmpFile, File apkFile) {
		File newApkFile = null;
		if(apkFile.exists()){
			File apkDir = apkFile.getParentFile();
			String apkName = apkFile.getName();
			int dot = apkName.lastIndexOf(".");
			if(dot>-1){
				String apkName_s = apkName.substring(0, dot);
				for(int i=1;i<100;i++){
					File apkFile1 = new File(apkDir, apkName_s+"("+i+").apk");
					if(!apkFile1.exists()){
						newApkFile = apkFile1;
						break;
					}
				}
			}
		} else{
			newApkFile = apkFile;
		}
		if(newApkFile != null){
			try{
				if(!tmpFile.renameTo(newApkFile)){
					newApkFile = null;
				}
			} catch(Exception ex){
				newApkFile = null;
				ex.printStackTrace();
			}
		}
		return newApkFile;
	}
	
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	/**
	 * downloading receives percent values during the read loop; downloaded receives the absolute
	 * path of the renamed file.
	 */
	public static interface DownloadListener {
		public void downloading(int progress);
		public void downloaded(String path);
	}
}
