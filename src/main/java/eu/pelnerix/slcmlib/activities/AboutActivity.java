/*
 * Shows an about screen with the app version and, for each of seven cells, a table row with its
 * name, firmware and a second version string, and opens a PDF manual on request. onResume fills
 * parallel lists of row views and frame drawables. Index i of each list, of
 * MainActivityCommon._fragList and of MainActivityCommon._cellSettList refers to the same cell,
 * and setRow reads the lists by index, so they must be filled before the connection checks run.
 * The help button copies the manual from the app assets to the external storage root when it is
 * missing there, then hands it to a PDF viewer through the app's FileProvider.
 */
package eu.pelnerix.slcmlib.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.communication.ConnectionState;
import eu.pelnerix.slcmlib.settings.CellSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {
	
	
	TextView nameTextView;
	TextView firmwareTextView;
	TextView softwareTextView;
	/**
	 * Name of the manual, used both as the asset to look for in the asset root and as the file in
	 * the external storage root; CopyAssetsbrochure matches assets against it ignoring case.
	 */
	String filename = "manual_SLC_M_v1.0.pdf";
	

	CellSettings _mainSettings = null;
	
	/**
	 * Parallel lists indexed by cell, 0 to 6: the name, firmware and version text views and the
	 * frame drawable id for table row i+1.
	 */
	List<TextView>_tvNameList= new ArrayList<>(); 
	List<TextView>_tvFirmList= new ArrayList<>();
	List<TextView>_tvSoftList= new ArrayList<>();
	List<Integer>_tvBorderList= new ArrayList<>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		{
			_mainSettings = new CellSettings();
		}
		
	}
	
	
	@Override
	protected void onResume() {

		super.onResume();


		
		TextView tv = findViewById(R.id.textViewAB11);
		tv.setText(MainActivityCommon.VERSION);

		// Rows A1 to A7 belong to cell indexes 0 to 6 in that order.
		TableRow row1 = findViewById(R.id.tableRowA1);
		TableRow row2 = findViewById(R.id.tableRowA2);
		TableRow row3 = findViewById(R.id.tableRowA3);
		TableRow row4 = findViewById(R.id.tableRowA4);
		TableRow row5 = findViewById(R.id.tableRowA5);
		TableRow row6 = findViewById(R.id.tableRowA6);
		TableRow row7 = findViewById(R.id.tableRowA7);

		// The order of these adds decides the index each view gets in setRow, so it must follow
		// the row order and the cell order of the lists in MainActivityCommon.
		_tvNameList.add(findViewById(R.id.textViewName1));
		_tvNameList.add(findViewById(R.id.textViewName2));
		_tvNameList.add(findViewById(R.id.textViewName3));
		_tvNameList.add(findViewById(R.id.textViewName4));
		_tvNameList.add(findViewById(R.id.textViewName5));
		_tvNameList.add(findViewById(R.id.textViewName6));
		_tvNameList.add(findViewById(R.id.textViewName7));

		_tvFirmList.add(findViewById(R.id.textViewFirm1));
		_tvFirmList.add(findViewById(R.id.textViewFirm2));
		_tvFirmList.add(findViewById(R.id.textViewFirm3));
		_tvFirmList.add(findViewById(R.id.textViewFirm4));
		_tvFirmList.add(findViewById(R.id.textViewFirm5));
		_tvFirmList.add(findViewById(R.id.textViewFirm6));
		_tvFirmList.add(findViewById(R.id.textViewFirm7));

		_tvSoftList.add(findViewById(R.id.textViewSoft1));
		_tvSoftList.add(findViewById(R.id.textViewSoft2));
		_tvSoftList.add(findViewById(R.id.textViewSoft3));
		_tvSoftList.add(findViewById(R.id.textViewSoft4));
		_tvSoftList.add(findViewById(R.id.textViewSoft5));
		_tvSoftList.add(findViewById(R.id.textViewSoft6));
		_tvSoftList.add(findViewById(R.id.textViewSoft7));

		_tvBorderList.add(R.drawable.border_square1);
		_tvBorderList.add(R.drawable.border_square2);
		_tvBorderList.add(R.drawable.border_square3);
		_tvBorderList.add(R.drawable.border_square4);
		_tvBorderList.add(R.drawable.border_square5);
		_tvBorderList.add(R.drawable.border_square6);
		_tvBorderList.add(R.drawable.border_square7);
		
		// A row is filled only when its cell's connection state is CONNECTED; otherwise INVISIBLE
		// hides it but keeps its space in the table, so the rows below do not move up.
		if (MainActivityCommon._fragList.get(0).getConnectionState() == ConnectionState.CONNECTED)
			setRow(0, row1);
		else
			row1.setVisibility(View.INVISIBLE);

		if (MainActivityCommon._fragList.get(1).getConnectionState() == ConnectionState.CONNECTED)
			setRow(1, row2);
		else
			row2.setVisibility(View.INVISIBLE);

		if (MainActivityCommon._fragList.get(2).getConnectionState() == ConnectionState.CONNECTED)
			setRow(2, row3);
		else
			row3.setVisibility(View.INVISIBLE);

		if (MainActivityCommon._fragList.get(3).getConnectionState() == ConnectionState.CONNECTED)
			setRow(3, row4);
		else
			row4.setVisibility(View.INVISIBLE);

		if (MainActivityCommon._fragList.get(4).getConnectionState() == ConnectionState.CONNECTED)
			setRow(4, row5);
		else
			row5.setVisibility(View.INVISIBLE);

		if (MainActivityCommon._fragList.get(5).getConnectionState() == ConnectionState.CONNECTED)
			setRow(5, row6);
		else
			row6.setVisibility(View.INVISIBLE);

		if (MainActivityCommon._fragList.get(6).getConnectionState() == ConnectionState.CONNECTED)
			setRow(6, row7);
		else
			row7.setVisibility(View.INVISIBLE);
	
		Button buttonMen = findViewById(R.id.buttonABback);
		Button buttonInsts = findViewById(R.id.buttonABhelp);
		// The back button only finishes the activity, returning to the screen that started it.
		buttonMen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
 			}
 		});
		buttonInsts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The asset is copied only when the manual is not yet in the external storage
				// root, so later taps reuse the file written by the first copy.
				if (!(new File(Environment.getExternalStorageDirectory()+"/"+filename).exists())) {
					CopyAssetsbrochure();
				}

				File file = new File(Environment.getExternalStorageDirectory()+"/"+filename);
				Intent target = new Intent(Intent.ACTION_VIEW);
				// The viewer gets a content: URI from this app's FileProvider with leave to read it,
				// since a file: URI may not leave the app.
				target.setDataAndType(FileProvider.getUriForFile(AboutActivity.this, getPackageName() + ".fileprovider", file),"application/pdf");
				target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// startActivity is called on the application context rather than the activity,
				// which Android allows only with FLAG_ACTIVITY_NEW_TASK;
				// FLAG_GRANT_READ_URI_PERMISSION lets the viewer open the content URI.
				target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				// With no installed app able to handle application/pdf, startActivity throws and
				// the user sees a short toast instead.
				try {
					getApplicationContext().startActivity(target);
				}catch (ActivityNotFoundException anfe){
					toastNoPdfViewer();
				}
			}
		});
	}
	
	
	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	
	/**
	 * Makes the row for cell ix visible and fills it from
	 * MainActivityCommon._cellSettList.get(ix): frame color, name, firmware and laird_version. The
	 * three text view fields are overwritten on each call, so after onResume they hold the views
	 * of the last connected cell.
	 */
	void setRow(int ix, TableRow row){
		
		nameTextView= _tvNameList.get(ix);
		firmwareTextView = _tvFirmList.get(ix);
		softwareTextView = _tvSoftList.get(ix);
		
		
		row.setVisibility(View.VISIBLE); 
		// A white frame, as night mode makes a black one, is drawn black.
		if (MainActivityCommon._cellSettList.get(ix).frame_color == Color.WHITE)
			changeFrameColor(_tvBorderList.get(ix), Color.BLACK, row);		
		else
			changeFrameColor(_tvBorderList.get(ix), MainActivityCommon._cellSettList.get(ix).frame_color, row);
		String temp = MainActivityCommon._cellSettList.get(ix).name;
		// strip a leading "[...]" prefix from the cell name
		if ((temp.contains("["))&&(temp.contains("]"))) {

			// Everything up to and including the first ']' is dropped, so "[3]Load cell" becomes
			// "Load cell"; a name lacking either bracket is shown unchanged.
			nameTextView.setText(temp.substring(temp.indexOf("]")+1));
		}
		else
			nameTextView.setText(temp);
		firmwareTextView.setText(MainActivityCommon._cellSettList.get(ix).firmware);
		softwareTextView.setText(MainActivityCommon._cellSettList.get(ix).laird_version);
	}
	
	void toastNoPdfViewer(){
		
		Toast.makeText(this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
		
		return;
	}
	
	 
	/**
	 * Copies the first asset in the asset root whose name matches the field filename, ignoring
	 * case. Inside the loop, filename is the asset entry and this.filename is the field. The
	 * output file is named with the asset's own spelling. The method returns after the first
	 * successful copy, and a failed copy is deleted before the next matching entry is tried.
	 */
	private void CopyAssetsbrochure()
	{
		AssetManager assetManager = getAssets();
		String[] files = null;
		try{
			files = assetManager.list("");
		}
		catch (IOException e)
		{
			// A failed listing leaves files null, and the method then copies nothing.
			Log.e("tag", e.getMessage());
		}
		if (files != null) {
			for (String filename : files) {
				if(filename.equalsIgnoreCase(this.filename)){
					InputStream in = null;
					OutputStream out = null;
					try
					{
						in = assetManager.open(filename);
						out = new FileOutputStream(Environment.getExternalStorageDirectory()+"/" + filename);
						copyFile(in, out);
						in.close();
						out.flush();
						out.close();
						return;
					}
					catch (Exception e)
					{
						Log.e("tag", e.getMessage());
						// Close both streams and drop a partial copy, so the next tap copies again.
						try {
							if (in != null) in.close();
							if (out != null) out.close();
						} catch (IOException closeException) {
							Log.e("tag", closeException.getMessage());
						}
						new File(Environment.getExternalStorageDirectory()+"/" + filename).delete();
					}
				}
			}
		}
	}
	/**
	 * Copies in 1024-byte chunks until read returns -1 at the end of the stream, writing only the
	 * count actually read, since the last chunk is usually shorter. Both streams stay open; the
	 * caller closes them.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	
	
	/**
	 * Loads the drawable with id drawableId and applies color according to its type. For a
	 * GradientDrawable the color becomes a 3 px stroke and the drawable becomes the row's
	 * background, which is how setRow draws a colored frame around a row.
	 */
	public  void changeFrameColor(int drawableId, int color, LinearLayout row) {
		Resources resources = getResources();
		Drawable drawable = ResourcesCompat.getDrawable(resources, drawableId, null);
		if (drawable instanceof ShapeDrawable) {
			// mutate gives this drawable its own state, so changing its paint does not recolor
			// other drawables loaded from the same resource.
			Paint paint = ((ShapeDrawable) drawable.mutate()).getPaint();
			paint.setColor(color);
		} else if (drawable instanceof GradientDrawable) {
			((GradientDrawable) drawable).setStroke(3, color);
			row.setBackground(drawable);
			 
		} else if (drawable instanceof ColorDrawable) {
			((ColorDrawable) drawable.mutate()).setColor(color);
		}
	}	
	
	
	

}
