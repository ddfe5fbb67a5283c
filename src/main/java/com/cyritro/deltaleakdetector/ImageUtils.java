/*
 * Static helpers for images. getCompressFormat picks a bitmap format from a filename. saveBitmap
 * writes a bitmap into a file that createImageFile makes in the app's external pictures directory.
 * createCaptureIntent builds a camera capture intent whose output goes to a new MediaStore entry
 * on API 23 and above, or to a temp file in the public pictures directory below that.
 */
package com.cyritro.deltaleakdetector;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageUtils
{
	/**
	 * Matches substrings anywhere in the lowercased name, with "png" checked first: "photo.jpeg"
	 * gives JPEG, "png_shot.jpg" gives PNG, and a name with neither substring also gives PNG.
	 */
	public static Bitmap.CompressFormat getCompressFormat( String filename )
	{
		String lower = filename.toLowerCase();
		if( lower.contains( "png" ) ) {
			return Bitmap.CompressFormat.PNG;
		} else if( lower.contains( "jpg" ) || lower.contains( "jpeg" ) ) {
			return Bitmap.CompressFormat.JPEG;
		} else {
			return Bitmap.CompressFormat.PNG;
		}
	}

	/**
	 * IOExceptions are printed and swallowed. The caller gets null if the file could not be
	 * created, and the File otherwise, even if writing failed partway. The bitmap is compressed at
	 * quality 100.
	 */
	public static File saveBitmap( Context context, Bitmap bitmap, String filename, Bitmap.CompressFormat format )
	{
		FileOutputStream fos = null;
		File photo = null;
		try
		{
			photo = createImageFile( context, filename );
			fos = new FileOutputStream( photo );
			bitmap.compress( format, 100, fos );
			fos.flush();
			fos.close();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		finally
		{
			if( fos != null )
			{
				try
				{
					fos.close();
				} catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}
		return photo;
	}

	public static File createImageFile( Context context, String basename ) throws IOException
	{
		File photoDir = context.getExternalFilesDir( Environment.DIRECTORY_PICTURES );
		// The path is the directory plus "/" plus the basename plus ".png"; createNewFile returns
		// false and leaves the file as it is when one already exists.
		File image = new File( photoDir.getAbsolutePath() + "/" + basename + ".png" );
		image.createNewFile();

		return image;
	}

	public static Intent createCaptureIntent( Context context )
	{
		Intent intent = null;
		// On API 23 and above, the output Uri comes from a MediaStore insert. On older versions,
		// it comes from a temp file.
		if( Build.VERSION.SDK_INT >= 23 )
		{
			ContentValues values = new ContentValues( 1 );
			// The registered type is image/jpeg; MediaStore refuses "image/jpg" (no extension maps
			// to it) and the insert throws.
			values.put( MediaStore.Images.Media.MIME_TYPE, "image/jpeg" );
			Uri imageUri = context.getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
			intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
			// The Uri is also stored under "imageUri" so that whoever receives the intent can read
			// it back.
			intent.putExtra( "imageUri", imageUri );
		}
		else
		{
			File photo = null;
			try
			{
				photo = createTempImageFile();
				String photoPath = photo.getAbsolutePath();
				intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
				intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
				Uri imageUri = Uri.fromFile( photo );
				intent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
				intent.putExtra( "imageUri", imageUri );
			}
			catch( IOException e )
			{
				// If the temp file cannot be created, the method returns null instead of an
				// intent.
				intent = null;
			}
		}
		return intent;
	}

	private static File createTempImageFile() throws IOException
	{
		// Create an image file name
		String timeStamp = new SimpleDateFormat( "yyyyMMdd_HHmmss" ).format( new Date() );
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
		// createTempFile inserts a generated string between the prefix and ".jpg", so two captures
		// in the same second still get different names.
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);

		return image;
	}
}
