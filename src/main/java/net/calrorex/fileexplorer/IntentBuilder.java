/*
 * Opens, shares and copies files through view and send intents. viewFile guesses a MIME type from
 * the file extension with getMimeType. When the type is unknown, or the path lies under
 * /data/data, it shows a type picker instead. Picking text, video, image or db for a /data/data
 * path hands the file to startCopy. startCopy copies the file on a worker thread into a per-type
 * folder under SDCARD_FILE_PATH, then opens the copy with a type chosen from both the picked kind
 * and the extension, while overlapping copies share one static progress dialog. buildSendFile
 * turns a selection into a send intent.
 */
package net.calrorex.fileexplorer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
* According to the type of the selected file to get a list of intents
* of a variety of matches, while providing pop-up list function
*/

public class IntentBuilder {
	
    /**
     * The first name is the root folder under external storage; the others are the per-type
     * subfolders beneath it that startCopy writes into.
     */
    static String ZEPP_DATA_DATA = "0_data_data_zepp";
    static String DB_DIR_NAME = "0_db_zepp";
    static String IMAGE_DIR_NAME = "0_image_zepp";
    static String VIDEO_DIR_NAME = "0_video_zepp";
    static String TEXT_DIR_NAME = "0_text_zepp";
    static String OTHER_DIR_NAME = "0_other_zepp";
    
    /**
     * Kinds passed to startCopy; any other value maps to OTHER_DIR_NAME and ends in the text
     * branch of onPostExecute.
     */
    static int TYPE_DB = 0;
    static int TYPE_IMAGE = 1;
    static int TYPE_VIDEO = 2;
    static int TYPE_TEXT = 3;
    
    /**
     * Computed once when the class loads and ends with a separator, so a subfolder name can be
     * appended directly: with storage at /sdcard it is /sdcard/0_data_data_zepp/.
     */
    static String SDCARD_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ZEPP_DATA_DATA + File.separator;
    
  /**
   * Open files according to file type; if the type is unknown or the file
   * lies under /data/data, a selection list of types pops up.
   * 
   * @param context context used to start the viewer
   * @param filePath path of the file to open
   */
    public static void viewFile(final Context context, final String filePath) {
        String type = getMimeType(filePath);
        
        // A /data/data path takes the picker even when its type is known, since only the picker
        // routes it to startCopy.
        if (TextUtils.isEmpty(type) || TextUtils.equals(type, "*/*")|| filePath.startsWith("/data/data")) {
            /* If no system can open, pop-up options list */
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            
            builder.setTitle(R.string.dialog_select_type);
            
            // Item order fixes the which index in onClick: 0 text, 1 audio, 2 video, 3 image, 4
            // db.
            final CharSequence[] menuItemArray = new CharSequence[] {
                    context.getString(R.string.dialog_type_text),
                    context.getString(R.string.dialog_type_audio),
                    context.getString(R.string.dialog_type_video),
                    context.getString(R.string.dialog_type_image),
                    context.getString(R.string.dialog_type_zepp_db)
            };
            builder.setItems(menuItemArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String type = "*/*";
                    switch(which) {
                    case 0:
                    	// files under /data/data are copied to the sd card first
                    	if (filePath.startsWith("/data/data")) {
                   	        startCopy(context, filePath, TYPE_TEXT);
                   	        return;
                    	}
                    	
                        type = "text/plain";
                        break;
                    // Audio has no copy step, so an audio file under /data/data is viewed in
                    // place.
                    case 1:
                        type = "audio/*";
                        break;
                    case 2:
                    	
                    	if (filePath.startsWith("/data/data")) {
                   	        startCopy(context, filePath, TYPE_VIDEO);
                   	        return;
                    	}
                    	
                        type = "video/*";
                        break;
                    case 3:
                    	
                    	if (filePath.startsWith("/data/data")) {
                   	        startCopy(context, filePath, TYPE_IMAGE);
                   	        return;
                    	}
                    	
                        type = "image/*";
                        break;
                    // A db file outside /data/data is viewed as plain text.
                    case 4:
                    	
                    	if (filePath.startsWith("/data/data")) {
                   	        startCopy(context, filePath, TYPE_DB);
                   	        return;
                    	}
                    	
                        type = "text/plain";
                        break;
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an
                    // Activity.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
                    context.startActivity(intent);
                }
            });
            // show returns at once; the viewer is started later from onClick.
            builder.show();
        } else {
            // Known type outside /data/data, so the file is viewed directly with the guessed type.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
            context.startActivity(intent);
        }
    }

    /**
     * Send selected files
     * 
     * @param files FileInfo list
     */
    public static Intent buildSendFile(ArrayList<FileInfo> files) {
        // Directories are skipped. type keeps the MIME of the last file seen, which is used only
        // when exactly one file remains.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        String type = "*/*";
        for (FileInfo file : files) {
            if (!file.IsDir) {
                File fileIn = new File(file.filePath);
                type = getMimeType(file.fileName);
                Uri u = Uri.fromFile(fileIn);
                uris.add(u);
            }
        }
        // An empty selection, or one holding only directories, yields null, so callers must check.
        if (uris.size() == 0) {
            return null;
        }
        boolean multiple = uris.size() > 1;
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE
                : Intent.ACTION_SEND);
        if (multiple) {
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        return intent;
    }

    /**
     * The extension is the text after the last dot, lowercased: "a/Photo.JPG" gives "jpg". A dot
     * only in a folder name, as in "/x.d/readme", gives "d/readme". A trailing dot gives an empty
     * extension.
     */
    private static String getMimeType(String filePath) {
        int dotPosition = filePath.lastIndexOf('.');
        if (dotPosition == -1) {
            return "*/*";
        }
        String ext = filePath.substring(dotPosition + 1, filePath.length())
                .toLowerCase();
        String mime = MimeUtils.guessMimeTypeFromExtension(ext);
        // mtz overrides whatever the lookup returned.
        if (ext.equals("mtz")) {
            mime = "application/miui-mtz";
        }
        // Never returns null.
        return mime != null ? mime : "*/*";
    }
    
    /**
     * Shared by the copies that run at once; it is built with the context of the copy that starts
     * when there is none, and dropped when a copy ends, so a later copy gets one on its own window.
     */
    private static ProgressDialog progressDialog = null;
    
    /**
     * Copies the file to a type-specific folder on the sd card and opens the copy.
     */
    private static void startCopy (final Context context, final String filePath, final int type) {
  	
        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker;
        // execute must be called from the UI thread, as it is from the picker's click handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute () {

                // A running copy's dialog is reused; only a new dialog gets the indeterminate,
                // non-cancelable setup, so the user cannot dismiss it during the copy.
                if (progressDialog == null) {
	                progressDialog = new ProgressDialog(context);
	                
	                progressDialog.setIndeterminate(true);
	                progressDialog.setCancelable(false);
                }
	                
                // The message names the target folder for the picked kind; a reused dialog shows
                // the message of the latest copy.
                if (type == TYPE_DB) {
                	progressDialog.setMessage("正在将db文件复制到" + "/sdcard/" + DB_DIR_NAME + "/");
                } else if (type == TYPE_IMAGE) {
                	progressDialog.setMessage("正在将图片文件复制到" + "/sdcard/" + IMAGE_DIR_NAME + "/");
                } else if (type == TYPE_VIDEO) {
                	progressDialog.setMessage("正在将视频文件复制到" + "/sdcard/" + VIDEO_DIR_NAME + "/");
                } else if (type == TYPE_TEXT) {
                	progressDialog.setMessage("正在将文本文件复制到" + "/sdcard/" + TEXT_DIR_NAME + "/");
                } else {
                	progressDialog.setMessage("正在将文件复制到" + "/sdcard/" + OTHER_DIR_NAME + "/");
                }
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
            	
            	String typePath;
            	
            	// The same kind-to-folder mapping appears in onPreExecute and onPostExecute; the
            	// three must stay in step, or the opened path will differ from the written one.
            	if (type == TYPE_DB) {
            		typePath = DB_DIR_NAME;
            	} else if (type == TYPE_IMAGE) {
            		typePath = IMAGE_DIR_NAME;
            	} else if (type == TYPE_VIDEO) {
            		typePath = VIDEO_DIR_NAME;
            	} else if (type == TYPE_TEXT) {
            		typePath = TEXT_DIR_NAME;
            	} else {
            		typePath = OTHER_DIR_NAME;
            	}
            	
                String sourcePath = filePath;
                // With TYPE_DB, /data/data/app/x.db goes to SDCARD_FILE_PATH + "0_db_zepp/x.db";
                // two sources with the same name and kind share one target path.
                String tempPath = SDCARD_FILE_PATH + typePath + File.separator + new File(filePath).getName();
                
                // onPostExecute runs after this returns and opens the same target path, rebuilt
                // from typePath and the source name.
                FileOperationHelper.copyFile(sourcePath, tempPath);
                
                return null;
            }
            
            @Override
            protected void onPostExecute (Void result) {
                // The extension-based type refines image and video picks; for db, text and other
                // kinds it is replaced below.
                String typeMini = getMimeType(filePath);
                
            	String typePath;
            	
            	// DB, text and unknown types force "text/plain", so they skip the image and video
            	// branches and reach the text branch.
            	if (type == TYPE_DB) {
            		typePath = DB_DIR_NAME;
            		typeMini = "text/plain";
            	} else if (type == TYPE_IMAGE) {
            		typePath = IMAGE_DIR_NAME;
            	} else if (type == TYPE_VIDEO) {
            		typePath = VIDEO_DIR_NAME;
            	} else if (type == TYPE_TEXT) {
            		typePath = TEXT_DIR_NAME;
            		typeMini = "text/plain";
            	} else {
            		typePath = OTHER_DIR_NAME;
            		typeMini = "text/plain";
                }
                
                // With overlapping copies, the first to finish dismisses the shared dialog and
                // sets it to null, so later copies find no dialog and show no toast.
                if (progressDialog != null && progressDialog.isShowing()) {
                	
                    progressDialog.dismiss();
                    
                    Toast.makeText(context, "文件已被复制到sd卡" + ZEPP_DATA_DATA + typePath, Toast.LENGTH_LONG).show();
                }
                // Cleared so the next copy builds a new dialog on its own context.
                progressDialog = null;
                
                if (typeMini.startsWith("image") || type == TYPE_IMAGE) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(SDCARD_FILE_PATH + typePath + File.separator + new File(filePath).getName())), "image/*");
                    context.startActivity(intent);
                    
                } else if (typeMini.startsWith("video") || type == TYPE_VIDEO) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(SDCARD_FILE_PATH + typePath + File.separator + new File(filePath).getName())), typeMini);
                    context.startActivity(intent);
                    
                } else {
                	// db files are opened with Root Explorer when it is installed
                	if (isHasRE(context) && type == TYPE_DB) {	
                		
                		Intent intent = new Intent();
                	    // An explicit component plus ACTION_VIEW; the start depends on that
                	    // activity existing, which isHasRE checks just before.
                	    intent.setComponent(new ComponentName("com.speedsoftware.rootexplorer", "com.speedsoftware.rootexplorer.RootExplorer"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(new File(SDCARD_FILE_PATH + typePath + File.separator + new File(filePath).getName())), "text/plain");
                        
                        context.startActivity(intent);
                        
                 	} else {
	                	Intent intent = new Intent();
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    intent.setAction(android.content.Intent.ACTION_VIEW);
	                    intent.setDataAndType(Uri.fromFile(new File(SDCARD_FILE_PATH + typePath + File.separator + new File(filePath).getName())), "text/*");
	
	        			context.startActivity(intent);
                	}
                }
            }
        }.execute();
    }

    /**
     * 判断是否安装Root Explorer
     * @param context
     */
    
    private static boolean isHasRE(Context context) {
        
    	boolean isHasRE = false;
    	
    	final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mainIntent.setType("text/*");
		PackageManager pManager = context.getPackageManager();
		List<ResolveInfo> resinfos = pManager.queryIntentActivities(mainIntent, 0);
              
		// Stops at the first match; an empty result list leaves the flag false.
		for (ResolveInfo info : resinfos) {
			if (info.activityInfo.packageName.equals("com.speedsoftware.rootexplorer") && 
				info.activityInfo.name.equals("com.speedsoftware.rootexplorer.RootExplorer")) {
				
				isHasRE = true;
				break;
			}
		}
		
        return isHasRE;
	}
}
