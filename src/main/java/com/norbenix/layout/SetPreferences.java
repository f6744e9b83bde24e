/*
 * Shows the settings screen and turns a gallery pick into a background image sized for the screen.
 * Most options are enabled only while BlueDUNService.trialEnd is negative. The two background
 * entries record the orientation in portrait and start a pick with request code 1;
 * onActivityResult resolves the picked file, scales and centre-crops it to the screen in that
 * orientation, writes it as a JPEG in the app folder and asks BlueDUNActivity to reload the
 * background.
 */
package com.norbenix.layout;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.norbenix.BlueDUNActivity;
import com.norbenix.BlueDUNService;
import com.norbenix.R;
import com.norbenix.util.LogLevel;
import com.norbenix.util.NetUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SetPreferences extends PreferenceActivity {
	/**
	 * Static so the orientation chosen before the pick is still known when the result arrives in
	 * onActivityResult.
	 */
	static boolean portrait = true;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			String selectedImagePath = null;
			Uri selectedImageUri = data.getData();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			// Looks up the picked image's file path through the MediaStore DATA column; without a
			// cursor the path stays null and only a log line follows.
			Cursor cursor = managedQuery(selectedImageUri, filePathColumn, null, null, null);
			if(cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				selectedImagePath = cursor.getString(columnIndex);
			}
			if(selectedImagePath != null) {
				File f = new File(selectedImagePath);
				try {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File appDir = new File(Environment.getExternalStorageDirectory(), "com.norbenix");
						if ((!appDir.exists() && !appDir.mkdirs())) {
							if (NetUtil.logTestResults) {
								NetUtil.log("Failed to create dir: "+appDir.getAbsolutePath(), LogLevel.ERROR);                      
							}
						} else {
							File bf = new File(appDir.getAbsolutePath()+"/"+(portrait ? BlueDUNActivity.portraitBackgroundFile : BlueDUNActivity.landscapeBackgroundFile));
							// The old background is removed only when the picked file exists, so a
							// missing source keeps the previous image.
							if (f.exists() && bf.exists()) {
								bf.delete();
							}
							if (f.exists()) {
							    DisplayMetrics displayMetrics = new DisplayMetrics();
							    BlueDUNActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
							    int width = displayMetrics.widthPixels;
							    int height = displayMetrics.heightPixels;
							    // For the landscape file the screen dimensions are swapped, so the
							    // image is fitted to the rotated screen.
							    if (!portrait) {
								    width = displayMetrics.heightPixels;
								    height = displayMetrics.widthPixels;
							    }
							    InputStream is1 = new FileInputStream(f);
							    BitmapFactory.Options o = new BitmapFactory.Options();
							    o.inJustDecodeBounds = true;
							    BitmapFactory.decodeStream(is1, null, o);
							    is1.close();
							    int imageWidth = o.outWidth;
							    int imageHeight = o.outHeight;
							    // decode a subsampled copy of the image, close to the screen size
							    InputStream is2 = new FileInputStream(f);
							    BitmapFactory.Options o2 = new BitmapFactory.Options();
							    // The sample size is the smaller of the rounded image-to-screen
							    // ratios, so the decoded copy stays near screen size on its closer
							    // side; the exact size is set by the scaling step that follows.
							    o2.inSampleSize = Math.min((int)Math.round((float)imageWidth/(float)width), (int)Math.round((float)imageHeight/(float)height));
							    Bitmap backgroundBitmap = BitmapFactory.decodeStream(is2, null, o2);
							    is2.close();
							    int scaledImageWidth = backgroundBitmap.getWidth();
							    int scaledImageHeight = backgroundBitmap.getHeight();
							    // Dividing by the smaller ratio makes one side equal to the screen
							    // and the other at least as large; a 1500x2000 decode for a
							    // 720x1280 screen gives min(2.08, 1.56) = 1.56 and a 960x1280
							    // bitmap.
							    float scaleRatio = Math.min((float)scaledImageWidth/(float)width, (float)scaledImageHeight/(float)height);
							    Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap, (int)(scaledImageWidth/scaleRatio), (int)(scaledImageHeight/scaleRatio), true);
								// crop it to screen size, as close as possible to the centre
							    scaledImageWidth = scaledBitmap.getWidth();
							    scaledImageHeight = scaledBitmap.getHeight();
								int xMargin = (scaledImageWidth - width);
								int yMargin = (scaledImageHeight - height);
								Bitmap croppedBitmap;
								try {
									// Takes a window one pixel smaller than the screen each way,
									// offset by half the margins; in that example x 120, y 0,
									// 719x1279. If the crop throws, the uncropped scaled bitmap is
									// saved instead.
									croppedBitmap = Bitmap.createBitmap(scaledBitmap, Math.round(xMargin/2), Math.round(yMargin/2), width - 1, height - 1);
								}
								catch (Exception xcp) {
									croppedBitmap = scaledBitmap;
								}
								try {
									// Intermediate bitmaps are recycled only when they are not the
									// one about to be saved.
									if (backgroundBitmap != croppedBitmap) backgroundBitmap.recycle();
								}
								catch (Exception e) {
								}
								try {
									if (scaledBitmap != croppedBitmap) scaledBitmap.recycle();
								}
								catch (Exception e) {
								}
								try {
								    FileOutputStream ostream = new FileOutputStream(bf);
								    try {
								    // Written as JPEG at quality 70; the stream is closed even if
								    // compression fails, and write errors are ignored.
								    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, ostream);
								    try {
									    croppedBitmap.recycle();
								    } catch (Exception e) {
								    }
								    } finally {
								    ostream.close();
								    }
								}
								catch (Exception e) {
								}
						    }
						}
					}
				} catch(Exception e) {
					// Failures in the copy are logged only when NetUtil.logTestResults is set.
					if (NetUtil.logTestResults) {
						NetUtil.log("Failed to copy image: "+e.getMessage(), LogLevel.ERROR);                      
					}
				}
				// Runs once a path was found, whether or not the new file was written.
				BlueDUNActivity.loadBackgroundImage();
			} else {
				if (NetUtil.logTestResults) {
					NetUtil.log("Selected ImagePath is null", LogLevel.INFO);
				}
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferece_layout);
        // Each of these options is enabled only while trialEnd is negative.
        findPreference("AutostartBT").setEnabled(BlueDUNService.trialEnd < 0);
        findPreference("Autostart").setEnabled(BlueDUNService.trialEnd < 0);
        findPreference("Reconnect").setEnabled(BlueDUNService.trialEnd < 0);
        findPreference("BackGround").setEnabled(BlueDUNService.trialEnd < 0);
        
        findPreference("BackGroundFileP").setEnabled(BlueDUNService.trialEnd < 0);
        findPreference("BackGroundFileP").setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference p) {
            	portrait = true;
        		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        		startActivityForResult(intent, 1);
        		return(false);
            }});
        findPreference("BackGroundFileL").setEnabled(BlueDUNService.trialEnd < 0);
        findPreference("BackGroundFileL").setOnPreferenceClickListener(new OnPreferenceClickListener() {
        	@Override
        	public boolean onPreferenceClick(Preference p) {
            	portrait = false;
        		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        		startActivityForResult(intent, 1);
        		return(false);
            }});
        
        findPreference("LeftLevelColor").setEnabled(BlueDUNService.trialEnd < 0);
        findPreference("RightLevelColor").setEnabled(BlueDUNService.trialEnd < 0);
        findPreference("DebugMail").setOnPreferenceClickListener(new LogMailClickListener(this));
    }
}
