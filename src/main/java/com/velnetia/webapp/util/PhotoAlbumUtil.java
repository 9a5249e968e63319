/*
 * Reads the device's image MediaStore: one query groups images into albums by bucket, another
 * lists the images of one bucket, and two private helpers look up thumbnail paths. Every query
 * closes its cursor in finally. Query errors are swallowed and reported as null, or as "" for a
 * single thumbnail path.
 */
package com.velnetia.webapp.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.velnetia.webapp.entity.PhotoAlbum;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

public class PhotoAlbumUtil {
	/**
	 * 获取全部相册
	 * @param context
	 * @return
	 */
	public static List<PhotoAlbum> getPhotoBuckets(Context context)
	{
		ContentResolver cr = context.getContentResolver();
		// Column names given as literal strings; _id and _data match MediaStore.Images.Media._ID
		// and DATA used below.
		String[] projection = new String[]{"bucket_id","bucket_display_name","_id","_data"};
		String selection =null;
		String[] selectionArgs = null;
		// Sorting by bucket_id puts all images of one album next to each other, which the
		// single-pass grouping below depends on.
		String sortOrder="bucket_id";
		Cursor cur= null;
		try {
			cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			// Stays null when the query returns no rows, so callers get null rather than an empty
			// list.
			List<PhotoAlbum> list=null;
			String old_b_id="";
			PhotoAlbum pAlbum;
			int count=0;
			String b_name="";
			String img="";
			if (cur.moveToFirst()) 
			{
				int bucketIdColumn = cur.getColumnIndex("bucket_id");
				int b_name_column = cur.getColumnIndex("bucket_display_name");
				int photoIDColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
				int imgColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				list=new Vector<PhotoAlbum>();
				
				do 
				{
					String b_id = cur.getString(bucketIdColumn);
					// Counts within runs: bucket ids A,A,B give album A a count of 2 when B
					// arrives, then B a count of 1 after the loop. The first image of each run
					// supplies the album name and cover path.
					if(b_id.equals(old_b_id))
						count++;
					else
					{
						// old_b_id starts empty, so the first row only opens a group without
						// emitting one.
						if(!old_b_id.equals(""))
						{
							pAlbum=new PhotoAlbum(old_b_id, b_name, img, count);
							list.add(pAlbum);
						}
						old_b_id=b_id;
						b_name=cur.getString(b_name_column);
						img=cur.getString(imgColumn);
						count=1;
					}
				} while (cur.moveToNext());
				// The last group has no following row to trigger it, so it is added after the
				// loop.
				pAlbum=new PhotoAlbum(old_b_id, b_name, img, count);
				list.add(pAlbum);
			}
			return list;
		} catch (Exception e) {
			
		}
		finally
		{
			if(cur!=null)
				cur.close();
		}
		return null;
	}
	
	/**
	 * 相册下的所有图片
	 * @param context
	 * @param bId
	 * @return
	 */
	public static List<PhotoAlbum> getPhotosOfBucket(Context context,String bId)
	{
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[]{"_id","_data"};
		String selection =null;
		String[] selectionArgs = null;
		// An empty bId leaves the selection null, which lists images from every bucket.
		if(!StringUtil.isEmpty(bId))
		{
		    selection ="bucket_id=?";
		    selectionArgs = new String[]{bId};
		}
		String sortOrder=null;
		Cursor cur= null;
		try {
			cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			if (cur.moveToFirst()) 
			{
				int photoIDColumn = cur.getColumnIndex(MediaStore.Images.Media._ID);
				int imgColumn = cur.getColumnIndex(MediaStore.Images.Media.DATA);
				List<PhotoAlbum> pList=new Vector<PhotoAlbum>();
				String img_s="";
				do
				{
					int photoId = cur.getInt(photoIDColumn);
					String img=cur.getString(imgColumn);
					
					// Each entry holds the image id, its file path and an empty thumbnail string.
					pList.add(new PhotoAlbum(photoId, img, img_s));
				}while(cur.moveToNext());
				return pList;
			}
		} catch (Exception e) {
			
		}
		finally
		{
			if(cur!=null)
				cur.close();
		}
		// Reached when the cursor has no rows or the query throws.
		return null;
	}
	
	private static String getThumImgUrl(Context context,int img_id)
	{
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[]{MediaStore.Images.Thumbnails.DATA};
		// Matches the thumbnail row by IMAGE_ID written into the selection text; returns the first
		// match's file path, or "" when there is none.
		String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "="+ img_id;
		String[] selectionArgs = new String[]{String.valueOf(img_id)};
		Cursor cur=null;
		try
		{
			cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,projection,selection,null,null);
			if(cur!=null&&cur.moveToFirst())
			{
					int columnIndex = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
	
						String img_url = cur.getString(columnIndex);
						return img_url;
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if(cur!=null)
			{
				cur.close();
			}
		}
		return "";
	}
	
	/**
	 * Joins every thumbnail as "imageId=path;" into one string and writes it to shopapp/sb.log on
	 * external storage, replacing the file's previous contents.
	 */
	private static void getThumImgs(Context context)
	{
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[]{MediaStore.Images.Thumbnails.DATA,MediaStore.Images.Thumbnails.IMAGE_ID};
		Cursor cur=null;
		StringBuffer sb=new StringBuffer();
		try
		{
			cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,projection,null,null,null);
			if(cur.moveToFirst())
			{
					int dataColumn = cur.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
					int imgIDColumn =  cur.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
					do
					{
						int img_id=cur.getInt(imgIDColumn);
						String img_url = cur.getString(dataColumn);
						sb.append(img_id+"="+img_url+";");
					}while(cur.moveToNext());
			}
			FileOutputStream fos=new FileOutputStream(Environment.getExternalStorageDirectory() + "/shopapp/sb.log");
			fos.write(sb.toString().getBytes());
			fos.close();
		}
		catch (Exception e)
		{
		}
		finally
		{
			if(cur!=null)
			{
				cur.close();
			}
		}
	}
}
