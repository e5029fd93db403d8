/*
 * Shows stored multi-channel measurement records one at a time and plots their channels on a
 * GraphView. display() reads the record at rowid and its per-device rows from myDBClass into
 * shared fields: maxima, sample arrays, conversion factors, colors and the sum trace. It then
 * updates the panels on the UI thread. Tapping a channel panel later reads those same fields to
 * draw or clear that channel's series, so display() must run before any toggle. Buttons, a
 * horizontal fling and deletion all move rowid to another existing id, wrapping at either end, and
 * then call display() again.
 */
package eu.pelnerix.slcmlib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.Viewport;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.utils.myDBClass;

import java.text.DecimalFormat;
import java.util.StringTokenizer;

public class HistoryActivity extends Activity implements OnClickListener {	
	ImageButton btnL, btnR, btnD;
	LinearLayout llCH1, llCH2, llCH3, llCH4, llCH5, llCH6, llCH7, llSum, llUnit;
	/**
	 * Id of the record currently shown. It comes from the "_id" extra and stays 0 when the intent
	 * has no extras. left(), right() and the delete button change it.
	 */
	public long rowid;
	private myDBClass Db;
	TextView tvId, tvDate, tvCH1, tvCH2, tvCH3, tvCH4, tvCH5, tvCH6, tvCH7, tvSum, tvU, tvC;
	/**
	 * viewPortMax keeps the signed maximum with the largest magnitude among the traces drawn so
	 * far. drawInit() receives its absolute value. display() resets it to 0, and turning a channel
	 * off never lowers it.
	 */
	Float freq, trigger, max1,max2,max3,max4,max5,max6,max7,sum, viewPortMax = 0.0f, natR1,natR2,natR3,natR4,natR5,natR6,natR7, dispConv1,dispConv2,dispConv3,dispConv4,dispConv5,dispConv6,dispConv7;
	String unit, deviceName1,deviceName2,deviceName3,deviceName4,deviceName5,deviceName6,deviceName7;
	/**
	 * Each data_numberN is the sample count of channel N and also the length of dataFN. lastX is
	 * read only from DEVICE1, so it keeps its earlier value when a record has no channel 1.
	 */
	int data_number1,data_number2,data_number3,data_number4,data_number5,data_number6,data_number7,data_numberSum,lastX, color1, color2, color3, color4, color5, color6, color7;
	GraphView graph;
	private LineGraphSeries<DataPoint> series1,series2,series3,series4,series5,series6,series7,seriesSum; 
	/**
	 * Presence flags set by display(). A channel counts as present when its device row has a "max"
	 * entry. The sum counts as present when the record's sum is nonzero.
	 */
	boolean CH1,CH2,CH3,CH4,CH5,CH6,CH7,SUM;
	Float[] dataF1,dataF2,dataF3,dataF4,dataF5,dataF6,dataF7,dataFSum;
	private DecimalFormat df;
	GestureDetector detector;
	RelativeLayout RL01;
	/**
	 * Pixel distance and pixel-per-second speed that a horizontal fling must exceed before it
	 * changes the record.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private Viewport viewport;
	/**
	 * Whether each trace is currently drawn. onClick flips these flags, and display() clears them
	 * all because each record starts with its traces hidden.
	 */
	Boolean VisibleCh1 = false,VisibleCh2 = false,VisibleCh3 = false,VisibleCh4 = false,VisibleCh5 = false,VisibleCh6 = false,VisibleCh7 = false, VisibleSum = false;
				
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
				
		btnL = findViewById(R.id.btnL);
		btnR = findViewById(R.id.btnR);
		btnD = findViewById(R.id.btnDel);
		llCH1 = findViewById(R.id.llCH1);
		llCH2 = findViewById(R.id.llCH2);
		llCH3 = findViewById(R.id.llCH3);
		llCH4 = findViewById(R.id.llCH4);
		llCH5 = findViewById(R.id.llCH5);
		llCH6 = findViewById(R.id.llCH6);
		llCH7 = findViewById(R.id.llCH7);
		llSum = findViewById(R.id.llSum);
		llUnit = findViewById(R.id.llUnit);
		graph = findViewById(R.id.imageView);
		series1 = new LineGraphSeries<DataPoint>();
		series2 = new LineGraphSeries<DataPoint>();
		series3 = new LineGraphSeries<DataPoint>();
		series4 = new LineGraphSeries<DataPoint>();
		series5 = new LineGraphSeries<DataPoint>();
		series6= new LineGraphSeries<DataPoint>();
		series7= new LineGraphSeries<DataPoint>();
		seriesSum= new LineGraphSeries<DataPoint>();
		graph.addSeries(series1);
		graph.addSeries(series2);
		graph.addSeries(series3);
		graph.addSeries(series4);
		graph.addSeries(series5);
		graph.addSeries(series6);
		graph.addSeries(series7);
		graph.addSeries(seriesSum);
		// The y range stays manual from here on. drawInit() replaces the placeholder ±10 bounds
		// whenever a trace is drawn.
		viewport = graph.getViewport();
		viewport.setYAxisBoundsManual(true);
		viewport.setMinY(-10.0);
		viewport.setMaxY(10.0);
		viewport.setXAxisBoundsManual(true);
	    // The x window starts at sample 0 and is one viewportWidth wide. Pinch and scroll can move
	    // it later.
	    viewport.setMaxX(MainActivityCommon.viewportWidth);
	    viewport.setMinX(0);
	    viewport.setScalable(true);
	    viewport.setScrollable(true);
	    
		btnL.setOnClickListener(this);
		btnR.setOnClickListener(this);
		btnD.setOnClickListener(this);
		llCH1.setOnClickListener(this);
		llCH2.setOnClickListener(this);
		llCH3.setOnClickListener(this);
		llCH4.setOnClickListener(this);
		llCH5.setOnClickListener(this);
		llCH6.setOnClickListener(this);
		llCH7.setOnClickListener(this);
		llSum.setOnClickListener(this);
		llCH1.setClickable(true);
		llCH2.setClickable(true);
		llCH3.setClickable(true);
		llCH4.setClickable(true);
		llCH5.setClickable(true);
		llCH6.setClickable(true);
		llCH7.setClickable(true);
		llSum.setClickable(true);
		graph.setOnClickListener(this);
		tvId = findViewById(R.id.tvID);
		tvDate = findViewById(R.id.tvDate);
		tvC = findViewById(R.id.tvC);
		tvU = findViewById(R.id.textViewMHU1);
		tvSum = findViewById(R.id.textViewMHSum);
		tvCH1 = findViewById(R.id.textViewMHCH1);
		tvCH2 = findViewById(R.id.textViewMHCH2);
		tvCH3 = findViewById(R.id.textViewMHCH3);
		tvCH4 = findViewById(R.id.textViewMHCH4);
		tvCH5 = findViewById(R.id.textViewMHCH5);
		tvCH6 = findViewById(R.id.textViewMHCH6);
		tvCH7 = findViewById(R.id.textViewMHCH7);
				
		Db = new myDBClass(this);
	    // Initial pattern with one decimal place. displayFormat() replaces df for each record, and
	    // every later max is formatted with whichever pattern it set last.
	    df=new DecimalFormat("###0.0");
	    df.setDecimalFormatSymbols(MainActivityCommon.Instance.sym);
	    
	    detector = new GestureDetector(this, new GestureListener());
	    RL01 = findViewById(R.id.RL01);
	    RL01.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(final View view, final MotionEvent event) 
            {
            	// The touch listener returns true so the layout keeps receiving the rest of the
            	// gesture. GestureDetector needs the down, move and up events in sequence to
            	// recognize a fling.
            	detector.onTouchEvent(event);
				return true;
            } 
        });
  
        Bundle extras = getIntent().getExtras();
        // Without extras rowid stays 0, and display() then reads whatever the database returns for
        // id 0.
        if (extras != null) rowid = extras.getLong("_id");
    	
        // A long press on delete asks for confirmation before wiping all records, while a plain
        // click deletes only the current one.
        btnD.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
            	new AlertDialog.Builder(HistoryActivity.this)
            	.setMessage("Delete all records?").setPositiveButton("Yes", dialogClickListenerDelete_all)
            	.setNegativeButton("No", dialogClickListenerDelete_all).show();
            	
            	return true;
                } 
        });
        
        // Loads the starting record; the channel toggles depend on the fields it fills.
        display();
	}
	
    DialogInterface.OnClickListener dialogClickListenerDelete_all = new DialogInterface.OnClickListener() {
    	
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		switch (which){
	    		case DialogInterface.BUTTON_POSITIVE:
	    			// After deleting everything, the activity closes only when the table is
	    			// confirmed empty. Otherwise it stays open on the record it was showing.
	    			Db.deleteAll();
	    			if(Db.isTableEmpty("MEASURES_multi")==true){
	    				Toast.makeText(getApplicationContext(), "History is empty", Toast.LENGTH_SHORT).show();
	    				finish();
	    			}
	    			break;
	    		case DialogInterface.BUTTON_NEGATIVE:
	    			dialog.dismiss();
	    			break;
	    	}
	    }
   };
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		finish();
	}

	public void onClick(View v) {
		if(v == btnL) left();
		if(v == btnR) right();
		if(v == btnD) {
			// The first id is read before the delete so the code can tell whether the deleted row
			// was the first one.
			long fID = Db.getFirstId();
			// rowid takes whatever deleteRow returns. The step below then moves from that id to a
			// neighbouring row.
			rowid = Db.deleteRow(rowid);
			if(Db.isTableEmpty("MEASURES_multi")==true){
				Toast.makeText(getApplicationContext(), "History is empty", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				// When the smallest id grew, the deleted row was the first one and the view moves
				// forward. In every other case it moves backward, and left() wraps to the last id
				// when it is already at the first.
				if(fID < Db.getFirstId()) right();
				else left();
			}
		}
		if(v == llCH1){
			// Each panel toggles its own trace. Turning a trace on repaints the panel light gray,
			// recolors the series, widens the y range if needed and refills the points. Turning it
			// off clears the fill color.
			if(VisibleCh1 == true){
				changeBackgroundColor(R.drawable.border_square1,0 , llCH1);
				VisibleCh1 = false;
				series1.resetData(new DataPoint[] {
						});
				// channel 1 keeps an invisible series so the x axis range stays set
				series1.setColor(Color.TRANSPARENT);
				drawInit(Math.abs(viewPortMax));
				// Refills the transparent channel 1 series with the same points that display()
				// loads.
				for (int i = 0; i < data_number1; i++) {
					// Samples whose magnitude is below the record's trigger are skipped, so the
					// line joins the nearest kept points across the gap. Each point's x is its
					// sample index.
					if(Math.abs(dataF1[i]) >= trigger)series1.appendData(new DataPoint(i, dataF1[i]), false, data_number1);
					// For long traces the window jumps to the last viewportWidth samples. For
					// example, 8000 samples with a width of 5000 show samples 3000 to 8000. The
					// same bounds are set on every loop pass.
					if(data_number1>MainActivityCommon.viewportWidth){
		    			viewport.setMaxX(data_number1);
		    			viewport.setMinX(data_number1 - MainActivityCommon.viewportWidth);
		    		}
				}
			}else{
				changeBackgroundColor(R.drawable.border_square1,Color.LTGRAY , llCH1);
				VisibleCh1 = true;
				series1.resetData(new DataPoint[] {
					});
			series1.setColor(color1);
			// The signed max is stored but compared by magnitude. A channel with max -12 therefore
			// replaces a viewPortMax of 8, and drawInit then gets 12.
			if(Math.abs(max1) > Math.abs(viewPortMax)) viewPortMax = max1;
			drawInit(Math.abs(viewPortMax));
			for (int i = 0; i < data_number1; i++) {
				// appendData is called with scrolling off, and the point limit equals the sample
				// count, so no sample is dropped.
				if(Math.abs(dataF1[i]) >= trigger)series1.appendData(new DataPoint(i, dataF1[i]), false, data_number1);
				if(data_number1>MainActivityCommon.viewportWidth){
	    			viewport.setMaxX(data_number1);
	    			viewport.setMinX(data_number1 - MainActivityCommon.viewportWidth);
	    		}
			}
			}
		}
		if(v == llCH2){
			if(VisibleCh2 == true){
				changeBackgroundColor(R.drawable.border_square2,0 , llCH2);
				VisibleCh2 = false;
				// Unlike channel 1, turning these channels off empties their series completely.
				series2.resetData(new DataPoint[] {
					});
			}else{
				changeBackgroundColor(R.drawable.border_square2,Color.LTGRAY , llCH2);
				VisibleCh2 = true;
				series2.resetData(new DataPoint[] {
						});
				series2.setColor(color2);
				if(Math.abs(max2) > Math.abs(viewPortMax)) viewPortMax = max2;
				drawInit(Math.abs(viewPortMax));
				for (int i = 0; i < data_number2; i++) {
					if(Math.abs(dataF2[i]) >= trigger)series2.appendData(new DataPoint(i, dataF2[i]), false, data_number2);
					if(data_number2>MainActivityCommon.viewportWidth){
		    			viewport.setMaxX(data_number2);
		    			viewport.setMinX(data_number2 - MainActivityCommon.viewportWidth);
		    		}
				}
			}
		}
		if(v == llCH3){
			if(VisibleCh3 == true){
				changeBackgroundColor(R.drawable.border_square3,0 , llCH3);
				VisibleCh3 = false;
				series3.resetData(new DataPoint[] {
					});
			}else{
				changeBackgroundColor(R.drawable.border_square3,Color.LTGRAY , llCH3);
				VisibleCh3 = true;
				series3.resetData(new DataPoint[] {
						});
				series3.setColor(color3);
				if(Math.abs(max3) > Math.abs(viewPortMax)) viewPortMax = max3;
				drawInit(Math.abs(viewPortMax));
				for (int i = 0; i < data_number3; i++) {
					if(Math.abs(dataF3[i]) >= trigger)series3.appendData(new DataPoint(i, dataF3[i]), false, data_number3);
					if(data_number3>MainActivityCommon.viewportWidth){
		    			viewport.setMaxX(data_number3);
		    			viewport.setMinX(data_number3 - MainActivityCommon.viewportWidth);
		    		}
				}
			}
		}
		if(v == llCH4){
			if(VisibleCh4 == true){
				changeBackgroundColor(R.drawable.border_square4,0 , llCH4);
				VisibleCh4 = false;
				series4.resetData(new DataPoint[] {
					});
			}else{
				changeBackgroundColor(R.drawable.border_square4,Color.LTGRAY , llCH4);
				VisibleCh4 = true;
				series4.resetData(new DataPoint[] {
						});
				series4.setColor(color4);
				if(Math.abs(max4) > Math.abs(viewPortMax)) viewPortMax = max4;
				drawInit(Math.abs(viewPortMax));
				for (int i = 0; i < data_number4; i++) {
					if(Math.abs(dataF4[i]) >= trigger)series4.appendData(new DataPoint(i, dataF4[i]), false, data_number4);
					if(data_number4>MainActivityCommon.viewportWidth){
		    			viewport.setMaxX(data_number4);
		    			viewport.setMinX(data_number4 - MainActivityCommon.viewportWidth);
		    		}
				}
			}
		}
		if(v == llCH5){
			if(VisibleCh5 == true){
				changeBackgroundColor(R.drawable.border_square5,0 , llCH5);
				VisibleCh5 = false;
				series5.resetData(new DataPoint[] {
					});
			}else{
				changeBackgroundColor(R.drawable.border_square5,Color.LTGRAY , llCH5);
				VisibleCh5 = true;
				series5.resetData(new DataPoint[] {
						});
				series5.setColor(color5);
				if(Math.abs(max5) > Math.abs(viewPortMax)) viewPortMax = max5;
				drawInit(Math.abs(viewPortMax));
				for (int i = 0; i < data_number5; i++) {
					if(Math.abs(dataF5[i]) >= trigger)series5.appendData(new DataPoint(i, dataF5[i]), false, data_number5);
					if(data_number5>MainActivityCommon.viewportWidth){
		    			viewport.setMaxX(data_number5);
		    			viewport.setMinX(data_number5 - MainActivityCommon.viewportWidth);
		    		}
				}
			}
		}
		if(v == llCH6){
			if(VisibleCh6 == true){
				changeBackgroundColor(R.drawable.border_square6,0 , llCH6);
				VisibleCh6 = false;
				series6.resetData(new DataPoint[] {
					});
			}else{
				changeBackgroundColor(R.drawable.border_square6,Color.LTGRAY , llCH6);
				VisibleCh6 = true;
				series6.resetData(new DataPoint[] {
						});
				series6.setColor(color6);
				if(Math.abs(max6) > Math.abs(viewPortMax)) viewPortMax = max6;
				drawInit(Math.abs(viewPortMax));
				for (int i = 0; i < data_number6; i++) {
					if(Math.abs(dataF6[i]) >= trigger)series6.appendData(new DataPoint(i, dataF6[i]), false, data_number6);
					if(data_number6>MainActivityCommon.viewportWidth){
		    			viewport.setMaxX(data_number6);
		    			viewport.setMinX(data_number6 - MainActivityCommon.viewportWidth);
		    		}
				}
			}
		}
		if(v == llCH7){
			if(VisibleCh7 == true){
				changeBackgroundColor(R.drawable.border_square7,0 , llCH7);
				VisibleCh7 = false;
				series7.resetData(new DataPoint[] {
					});
			}else{
				changeBackgroundColor(R.drawable.border_square7,Color.LTGRAY , llCH7);
				VisibleCh7 = true;
				series7.resetData(new DataPoint[] {
						});
				series7.setColor(color7);
				if(Math.abs(max7) > Math.abs(viewPortMax)) viewPortMax = max7;
				drawInit(Math.abs(viewPortMax));
				for (int i = 0; i < data_number7; i++) {
					if(Math.abs(dataF7[i]) >= trigger)series7.appendData(new DataPoint(i, dataF7[i]), false, data_number7);
					if(data_number7>MainActivityCommon.viewportWidth){
		    			viewport.setMaxX(data_number7);
		    			viewport.setMinX(data_number7 - MainActivityCommon.viewportWidth);
		    		}
				}
			}
		}
		if(v == llSum){
			if(VisibleSum == true){
				changeBackgroundColor(R.drawable.border_squaresum,0, llSum);
				VisibleSum = false;
				seriesSum.resetData(new DataPoint[] {
					});
				
			}else{
				changeBackgroundColor(R.drawable.border_squaresum,Color.LTGRAY, llSum);
				VisibleSum = true;
				seriesSum.resetData(new DataPoint[] {
					});
			seriesSum.setColor(Color.MAGENTA);
			// The sum trace uses the record's stored sum as its magnitude bound, and the magenta
			// set here matches its panel frame.
			if(Math.abs(sum) > Math.abs(viewPortMax)) viewPortMax = sum;
			drawInit(Math.abs(viewPortMax));
			for (int i = 0; i < data_numberSum; i++) {
				if(Math.abs(dataFSum[i]) >= trigger)seriesSum.appendData(new DataPoint(i, dataFSum[i]), false, data_numberSum);
				if(data_numberSum>MainActivityCommon.viewportWidth){
	    			viewport.setMaxX(data_numberSum);
	    			viewport.setMinX(data_numberSum - MainActivityCommon.viewportWidth);
	    		}
			}
			}
		}
	}
	
	public void left(){
		// Steps back one id at a time and recurses while the row is missing, which skips gaps left
		// by deleted rows. From the first id it wraps to the last id.
		if (rowid!=Db.getFirstId()){
			rowid = rowid - 1;
			// Each recursion level also runs display() and resets the window before returning, so
			// the outer call finishes by displaying the final rowid.
			if(Db.rowisExists(rowid)==false){
				left();
			}
		}else{
			rowid = Db.getLastId();
		}
		display();
	    // A new record always starts with the x window at sample 0, one viewportWidth wide.
	    viewport.setMaxX(MainActivityCommon.viewportWidth);
		viewport.setMinX(0);
	}
	
    public void right(){
		// Mirror of left(): steps forward over missing ids and wraps from the last id to the
		// first.
		if (rowid!=Db.getLastId()){
			rowid = rowid + 1;
			if(Db.rowisExists(rowid)==false){
				right();
			}
		}else{
			rowid = Db.getFirstId();
		}
		display();
		viewport.setMaxX(MainActivityCommon.viewportWidth);
		viewport.setMinX(0);
	}
	
	public void display(){
		
		// Resetting viewPortMax here makes the y range depend only on the new record's traces.
		viewPortMax = 0.0f;
		freq = Float.parseFloat(Db.getRow(rowid).get("freq").toString());
		unit = Db.getRow(rowid).get("unit").toString();
		
		// A missing sum entry throws NullPointerException from toString(), and a zero sum also
		// hides the sum panel.
		try {
			sum = Float.parseFloat(Db.getRow(rowid).get("sum").toString());
			if (sum != 0.0f)SUM = true;
			else SUM = false;
		}catch (NullPointerException e){
			SUM = false;
		}
			
		try {
			// Presence of a device is detected by catching the NullPointerException raised when
			// the device row or its "max" entry is absent.
			max1 = Float.parseFloat(Db.getDeviceData("DEVICE1", rowid).get("max").toString());
			CH1 = true;
		}catch (NullPointerException e){
			CH1 = false;
		}
		try {
			max2 = Float.parseFloat(Db.getDeviceData("DEVICE2", rowid).get("max").toString());
			CH2 = true;
		}catch (NullPointerException e){
			CH2 = false;
		}
		try {
			max3 = Float.parseFloat(Db.getDeviceData("DEVICE3", rowid).get("max").toString());
			CH3 = true;
		}catch (NullPointerException e){
			CH3 = false;
		}
		try {
			max4 = Float.parseFloat(Db.getDeviceData("DEVICE4", rowid).get("max").toString());
			CH4 = true;
		}catch (NullPointerException e){
			CH4 = false;
		}
		try {
			max5 = Float.parseFloat(Db.getDeviceData("DEVICE5", rowid).get("max").toString());
			CH5 = true;
		}catch (NullPointerException e){
			CH5 = false;
		}
		try {
			max6 = Float.parseFloat(Db.getDeviceData("DEVICE6", rowid).get("max").toString());
			CH6 = true;
		}catch (NullPointerException e){
			CH6 = false;
		}
		try {
			max7 = Float.parseFloat(Db.getDeviceData("DEVICE7", rowid).get("max").toString());
			CH7 = true;
		}catch (NullPointerException e){
			CH7 = false;
		}
		// Samples below this magnitude are left out of every plotted trace.
		trigger =  Float.parseFloat(Db.getRow(rowid).get("trigger").toString());
		// Panels for absent channels stop responding to taps, so onClick never reads that
		// channel's stale arrays.
		llCH1.setClickable(CH1);
		llCH2.setClickable(CH2);
		llCH3.setClickable(CH3);
		llCH4.setClickable(CH4);
		llCH5.setClickable(CH5);
		llCH6.setClickable(CH6);
		llCH7.setClickable(CH7);
		llSum.setClickable(SUM);
		// All traces start hidden for a new record; only the transparent channel 1 series is
		// filled.
		VisibleCh1 = false;
		VisibleCh2 = false;
		VisibleCh3 = false;
		VisibleCh4 = false;
		VisibleCh5 = false;
		VisibleCh6 = false;
		VisibleCh7 = false;
		VisibleSum = false;
		
		if(CH1==true){
			natR1 =  Float.parseFloat(Db.getDeviceData("DEVICE1", rowid).get("natR").toString());
			dispConv1 =  Float.parseFloat(Db.getDeviceData("DEVICE1", rowid).get("dispConv").toString());
			data_number1 =  Integer.parseInt(Db.getDeviceData("DEVICE1", rowid).get("data_number").toString());
			// lastX feeds the x-axis label offset in the formatter set at the end of display().
			lastX =  Integer.parseInt(Db.getDeviceData("DEVICE1", rowid).get("lastX").toString());
			dataF1 = dataTokenizer(Db.getDeviceData("DEVICE1", rowid).get("data").toString(), data_number1);
			deviceName1 = Db.getDeviceData("DEVICE1", rowid).get("device").toString();
			color1 =  Integer.parseInt(Db.getDeviceData("DEVICE1", rowid).get("color").toString());
			// A stored white color is shown as black, for both the panel frame and the trace.
			if(color1 == Color.WHITE) color1 = Color.BLACK;
			// display() runs on the UI thread, so runOnUiThread executes this block immediately,
			// before the next channel is loaded. Each channel's max is therefore formatted with
			// the pattern its own displayFormat() call just set.
			runOnUiThread(new Runnable() { public void run() {
				llCH1.setVisibility(View.VISIBLE);
				TextView  tvCHNH = findViewById(R.id.textViewMTCH1);
				// A name containing both brackets is shown from just after the first "]". For
				// example, "[A]Sensor" shows as "Sensor". Other names are shown unchanged.
				if(deviceName1.contains("[")&&deviceName1.contains("]")){
					tvCHNH.setText(deviceName1.substring(deviceName1.indexOf("]")+1));
				}else{
					tvCHNH.setText(deviceName1);
				}
				// displayFormat() replaces the shared df, which is used on the next line.
				displayFormat(natR1, dispConv1, unit);
	    		tvCH1.setText(df.format(max1));
	    		changeFrameColor(R.drawable.border_square1,color1 , llCH1);
	    		
	    		} });

			// Channel 1's points are loaded at once but drawn transparent. It sets the y range
			// and, for long traces, the x window, before any trace is shown.
			series1.resetData(new DataPoint[] {
				});
			series1.setColor(Color.TRANSPARENT);
			if(Math.abs(max1) > Math.abs(viewPortMax)) viewPortMax = max1;
			drawInit(Math.abs(viewPortMax));
			for (int i = 0; i < data_number1; i++) {
				if(Math.abs(dataF1[i]) >= trigger)series1.appendData(new DataPoint(i, dataF1[i]), false, data_number1);
				if(data_number1>MainActivityCommon.viewportWidth){
	    			viewport.setMaxX(data_number1);
	    			viewport.setMinX(data_number1 - MainActivityCommon.viewportWidth);
	    		}
			}
		}else {
			// INVISIBLE hides the panel but keeps its space in the layout, so the other panels do
			// not shift.
			runOnUiThread(new Runnable() { public void run() {
				llCH1.setVisibility(View.INVISIBLE);
			} });
    		
		}
	
		if(CH2==true){
			natR2 =  Float.parseFloat(Db.getDeviceData("DEVICE2", rowid).get("natR").toString());
			dispConv2 =  Float.parseFloat(Db.getDeviceData("DEVICE2", rowid).get("dispConv").toString());
			data_number2 =  Integer.parseInt(Db.getDeviceData("DEVICE2", rowid).get("data_number").toString());
			// Channels 2 to 7 only parse their samples here. Their series stay empty until the
			// panel is tapped.
			dataF2 = dataTokenizer(Db.getDeviceData("DEVICE2", rowid).get("data").toString(), data_number2);
			deviceName2 = Db.getDeviceData("DEVICE2", rowid).get("device").toString();
			color2 =  Integer.parseInt(Db.getDeviceData("DEVICE2", rowid).get("color").toString());
			if(color2 == Color.WHITE) color2 = Color.BLACK;
			
			runOnUiThread(new Runnable() { public void run() {
				llCH2.setVisibility(View.VISIBLE);
				TextView  tvCHNH = findViewById(R.id.textViewMTCH2);
				if(deviceName2.contains("[")&&deviceName2.contains("]")){
					tvCHNH.setText(deviceName2.substring(deviceName2.indexOf("]")+1));
				}else{
					tvCHNH.setText(deviceName2);
				}
				displayFormat(natR2, dispConv2, unit);
	    		tvCH2.setText(df.format(max2));
	    		changeFrameColor(R.drawable.border_square2,color2 , llCH2);
	    		
	    		} });
		}else {
			runOnUiThread(new Runnable() { public void run() {
				llCH2.setVisibility(View.INVISIBLE);
			} });
		}
		
		if(CH3==true){	
			natR3 =  Float.parseFloat(Db.getDeviceData("DEVICE3", rowid).get("natR").toString());
			dispConv3 =  Float.parseFloat(Db.getDeviceData("DEVICE3", rowid).get("dispConv").toString());
			data_number3 =  Integer.parseInt(Db.getDeviceData("DEVICE3", rowid).get("data_number").toString());
			dataF3 = dataTokenizer(Db.getDeviceData("DEVICE3", rowid).get("data").toString(), data_number3);
			deviceName3 = Db.getDeviceData("DEVICE3", rowid).get("device").toString();
			color3 =  Integer.parseInt(Db.getDeviceData("DEVICE3", rowid).get("color").toString());
			if(color3 == Color.WHITE) color3 = Color.BLACK;
			
			runOnUiThread(new Runnable() { public void run() {
				llCH3.setVisibility(View.VISIBLE);
				TextView  tvCHNH = findViewById(R.id.textViewMTCH3);
				if(deviceName3.contains("[")&&deviceName3.contains("]")){
					tvCHNH.setText(deviceName3.substring(deviceName3.indexOf("]")+1));
				}else{
					tvCHNH.setText(deviceName3);
				}
				displayFormat(natR3, dispConv3, unit);
	    		tvCH3.setText(df.format(max3));
	    		changeFrameColor(R.drawable.border_square3,color3 , llCH3);
	    		} });
			
		}else {
			runOnUiThread(new Runnable() { public void run() {
				llCH3.setVisibility(View.INVISIBLE);
			} });
			
		}
			
		if(CH4==true){
			natR4 =  Float.parseFloat(Db.getDeviceData("DEVICE4", rowid).get("natR").toString());
			dispConv4 =  Float.parseFloat(Db.getDeviceData("DEVICE4", rowid).get("dispConv").toString());
			data_number4 =  Integer.parseInt(Db.getDeviceData("DEVICE4", rowid).get("data_number").toString());
			dataF4 = dataTokenizer(Db.getDeviceData("DEVICE4", rowid).get("data").toString(), data_number4);
			deviceName4 = Db.getDeviceData("DEVICE4", rowid).get("device").toString();
			color4 =  Integer.parseInt(Db.getDeviceData("DEVICE4", rowid).get("color").toString());
			if(color4 == Color.WHITE) color4 = Color.BLACK;
			
			runOnUiThread(new Runnable() { public void run() {
				llCH4.setVisibility(View.VISIBLE);
				TextView  tvCHNH = findViewById(R.id.textViewMTCH4);
				if(deviceName4.contains("[")&&deviceName4.contains("]")){
					tvCHNH.setText(deviceName4.substring(deviceName4.indexOf("]")+1));
				}else{
					tvCHNH.setText(deviceName4);
				}
				displayFormat(natR4, dispConv4, unit);
	    		tvCH4.setText(df.format(max4));
	    		changeFrameColor(R.drawable.border_square4,color4 , llCH4);
	    		} });
			
		}else {
			runOnUiThread(new Runnable() { public void run() {
				llCH4.setVisibility(View.INVISIBLE);
			} });
			
		}
	
		if(CH5==true){
			natR5 =  Float.parseFloat(Db.getDeviceData("DEVICE5", rowid).get("natR").toString());
			dispConv5 =  Float.parseFloat(Db.getDeviceData("DEVICE5", rowid).get("dispConv").toString());
			data_number5 =  Integer.parseInt(Db.getDeviceData("DEVICE5", rowid).get("data_number").toString());
			dataF5 = dataTokenizer(Db.getDeviceData("DEVICE5", rowid).get("data").toString(), data_number5);
			deviceName5 = Db.getDeviceData("DEVICE5", rowid).get("device").toString();
			color5 =  Integer.parseInt(Db.getDeviceData("DEVICE5", rowid).get("color").toString());
			if(color5 == Color.WHITE) color5 = Color.BLACK;
			
			runOnUiThread(new Runnable() { public void run() {
				llCH5.setVisibility(View.VISIBLE);
				TextView  tvCHNH = findViewById(R.id.textViewMTCH5);
				if(deviceName5.contains("[")&&deviceName5.contains("]")){
					tvCHNH.setText(deviceName5.substring(deviceName5.indexOf("]")+1));
				}else{
					tvCHNH.setText(deviceName5);
				}
				displayFormat(natR5, dispConv5, unit);
	    		tvCH5.setText(df.format(max5));
	    		changeFrameColor(R.drawable.border_square5,color5 , llCH5);
	    		} });
			
		}else {
			runOnUiThread(new Runnable() { public void run() {
				llCH5.setVisibility(View.INVISIBLE);
			} });
			
		}
		
		if(CH6==true){
			natR6 =  Float.parseFloat(Db.getDeviceData("DEVICE6", rowid).get("natR").toString());
			dispConv6 =  Float.parseFloat(Db.getDeviceData("DEVICE6", rowid).get("dispConv").toString());
			data_number6 =  Integer.parseInt(Db.getDeviceData("DEVICE6", rowid).get("data_number").toString());
			dataF6 = dataTokenizer(Db.getDeviceData("DEVICE6", rowid).get("data").toString(), data_number6);
			deviceName6 = Db.getDeviceData("DEVICE6", rowid).get("device").toString();
			color6 =  Integer.parseInt(Db.getDeviceData("DEVICE6", rowid).get("color").toString());
			if(color6 == Color.WHITE) color6 = Color.BLACK;
			
			runOnUiThread(new Runnable() { public void run() {
				llCH6.setVisibility(View.VISIBLE);
				TextView  tvCHNH = findViewById(R.id.textViewMTCH6);
				if(deviceName6.contains("[")&&deviceName6.contains("]")){
					tvCHNH.setText(deviceName6.substring(deviceName6.indexOf("]")+1));
				}else{
					tvCHNH.setText(deviceName6);
				}
				displayFormat(natR6, dispConv6, unit);
	    		tvCH6.setText(df.format(max6));
	    		changeFrameColor(R.drawable.border_square6,color6 , llCH6);
	    		} });
		}else {
			runOnUiThread(new Runnable() { public void run() {
				llCH6.setVisibility(View.INVISIBLE);
			} });
		}
		
		if(CH7==true){
			natR7 =  Float.parseFloat(Db.getDeviceData("DEVICE7", rowid).get("natR").toString());
			dispConv7 =  Float.parseFloat(Db.getDeviceData("DEVICE7", rowid).get("dispConv").toString());
			data_number7 =  Integer.parseInt(Db.getDeviceData("DEVICE7", rowid).get("data_number").toString());
			dataF7 = dataTokenizer(Db.getDeviceData("DEVICE7", rowid).get("data").toString(), data_number7);
			deviceName7 = Db.getDeviceData("DEVICE7", rowid).get("device").toString();
			color7 =  Integer.parseInt(Db.getDeviceData("DEVICE7", rowid).get("color").toString());
			if(color7 == Color.WHITE) color7 = Color.BLACK;
			
			runOnUiThread(new Runnable() { public void run() {
				llCH7.setVisibility(View.VISIBLE);
				TextView  tvCHNH = findViewById(R.id.textViewMTCH7);
				if(deviceName7.contains("[")&&deviceName7.contains("]")){
					tvCHNH.setText(deviceName7.substring(deviceName7.indexOf("]")+1));
				}else{
					tvCHNH.setText(deviceName7);
				}
				displayFormat(natR7, dispConv7, unit);
	    		tvCH7.setText(df.format(max7));
	    		changeFrameColor(R.drawable.border_square7,color7 , llCH7);
	    		} });
			
		}else {
			runOnUiThread(new Runnable() { public void run() {
				llCH7.setVisibility(View.INVISIBLE);
			} });
			
		}
		
		if(SUM==true){
			// The sum trace comes from the record row itself, not from a device row, using its own
			// sample count.
			data_numberSum =  Integer.parseInt(Db.getRow(rowid).get("data_numberSum").toString());
			dataFSum = dataTokenizer(Db.getRow(rowid).get("data").toString(), data_numberSum);	
			// The sum is formatted with the range and display conversion of this record's first
			// channel.
			final Float sumR = CH1 ? natR1 : CH2 ? natR2 : CH3 ? natR3 : CH4 ? natR4 : CH5 ? natR5 : CH6 ? natR6 : natR7;
			final Float sumConv = CH1 ? dispConv1 : CH2 ? dispConv2 : CH3 ? dispConv3 : CH4 ? dispConv4 : CH5 ? dispConv5 : CH6 ? dispConv6 : dispConv7;
			
			runOnUiThread(new Runnable() { public void run() {
				llSum.setVisibility(View.VISIBLE);
				displayFormat(sumR, sumConv, unit);
	    		tvSum.setText(df.format(sum));
	    		changeFrameColor(R.drawable.border_squaresum,Color.MAGENTA , llSum);
	    		} });
		}else {
			runOnUiThread(new Runnable() { public void run() {
				llSum.setVisibility(View.INVISIBLE);
			} });
			
		}
	
		runOnUiThread(new Runnable() { public void run() {
    		// Id, date, comment and unit come straight from the record row.
    		tvId.setText(Db.getRow(rowid).get("_id").toString());
    		tvDate.setText(Db.getRow(rowid).get("date").toString());
        	tvC.setText(Db.getRow(rowid).get("comment").toString());
        	tvU.setText(unit);
    		// Clears traces left from the previous record. series1 is skipped because it already
    		// holds this record's transparent channel 1 data.
    		series2.resetData(new DataPoint[] {
					});
    		series3.resetData(new DataPoint[] {
					});
    		series4.resetData(new DataPoint[] {
					});
    		series5.resetData(new DataPoint[] {
					});
    		series6.resetData(new DataPoint[] {
					});
    		series7.resetData(new DataPoint[] {
					});
    		seriesSum.resetData(new DataPoint[] {
					});
    		// Color 0 is fully transparent ARGB, so each panel's fill is cleared and only its
    		// frame remains. Here the unit panel also gets its plain border.
    		changeBackgroundColor(R.drawable.border_square1,0 , llCH1);
    		changeBackgroundColor(R.drawable.border_square2,0 , llCH2);
    		changeBackgroundColor(R.drawable.border_square3,0 , llCH3);
    		changeBackgroundColor(R.drawable.border_square4,0 , llCH4);
    		changeBackgroundColor(R.drawable.border_square5,0 , llCH5);
    		changeBackgroundColor(R.drawable.border_square6,0 , llCH6);
    		changeBackgroundColor(R.drawable.border_square7,0 , llCH7);
    		changeBackgroundColor(R.drawable.border_squaresum,0 , llSum);
    		changeBackgroundColor(R.drawable.border_square,0 , llUnit);
    		series1.setThickness(3);
    		series2.setThickness(3);
    		series3.setThickness(3);
    		series4.setThickness(3);
    		series5.setThickness(3);
    		series6.setThickness(3);
    		series7.setThickness(3);
    		seriesSum.setThickness(3);
    		
    		graph.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
				
    			// x labels are sample indexes converted to seconds
    			@Override
				public String formatLabel(double value,boolean isValueX) {
					if(isValueX) {
						// Past 5000 samples the x label is shifted by lastX - 5000 before dividing
						// by freq. For example, lastX 7000 and freq 1000 give 2.0 for x 0, while
						// lastX 3000 gives 0.0. A freq of 0 produces Infinity or NaN in float
						// arithmetic instead of throwing.
						if(lastX>5000)return ""+((float)value + (lastX - 5000)) / freq;
						else return ""+(float)value / freq;
					}else{
						// Y labels keep GraphView's default formatting.
						return super.formatLabel(value, false);
					}
				}
			});
    		
			graph.getGridLabelRenderer().setHumanRounding(true);
        	} 
		});
	}
	
	// parses a bracketed, comma separated list of floats
	Float[] dataTokenizer(String s,int data_number){
	    // The first and last characters are dropped, and the rest is split on commas. For example,
	    // "[1.5,2,3]" with a count of 3 gives {1.5, 2.0, 3.0}. Fewer tokens than data_number make
	    // nextToken throw NoSuchElementException.
	    StringTokenizer st = new StringTokenizer(s.substring(1,s.length() - 1), ",");
	    Float[] values = new Float[data_number];
	    // With exactly data_number tokens, one pass of the inner loop consumes them all, and the
	    // outer loop then ends.
	    while (st.hasMoreElements()){
	      for(int i = 0;i < data_number;i++){
	       values[i] = Float.parseFloat(st.nextToken());
	      }
	    }
	    return values;
	}
	
	public void displayFormat(Float range, Float dispconv, String unit) {
		
		String decimalFormat = "###0";
		int decimals = 0;
		
		// The voltage unit, compared with a string resource, always gets a fixed four-decimal
		// pattern, and the range and conversion are ignored.
		if(unit.equals(getResources().getString(R.string.calib_voltage_unit))) df=new DecimalFormat("###0.0000");
		else{
		// The decimal count comes from range * dispconv / 5000, scaled by 10 until it reaches 1.
		// For example, range 100 and dispconv 1 give 0.02, then 0.2, then 2. That is two steps, so
		// the pattern becomes "###0.00". A quotient of 1 or more, or of 0 or less, keeps "###0".
		Float dispRange = range * dispconv;
		Float step = (dispRange/5000.0f);
			// Another case: range 500 and dispconv 1 give 0.1, which reaches 1 after one
			// multiplication and yields "###0.0".
			if (step > 0 && step< 1.0){ 
					while(step<1.0) {
						step*=10;
						decimals++;
					}
					StringBuilder sbNumber= new StringBuilder(decimalFormat);
					// Index 4 is the end of "###0", so the decimal point is appended there. The
					// loop below then adds one '0' per counted step.
					sbNumber.insert(4,'.');
					decimalFormat = sbNumber.toString();
			}else {
				decimals=0;
				df=new DecimalFormat("###0");
			}
			for(int i=0; i < decimals; i++) {
				StringBuilder sbNumber= new StringBuilder(decimalFormat);
				sbNumber.insert(decimalFormat.length(),'0');
				decimalFormat = sbNumber.toString();
			}
			df=new DecimalFormat(decimalFormat);
		}
		// Every pattern gets the app-wide decimal symbols, so separators match the rest of the
		// app.
		df.setDecimalFormatSymbols(MainActivityCommon.Instance.sym);
	}
	
	public void drawInit(float viewPortMax){
		// The lower bound sits one unit further from zero than the upper one. For example, a max
		// of 12.5 gives y from -13.5 to 12.5.
		viewport.setMinY(-(1.0f+viewPortMax));
		viewport.setMaxY(viewPortMax);
		TextView tvU = findViewById(R.id.textViewGwHU1);
		// The graph's unit label is read again from the database on every redraw, using the
		// current rowid.
		tvU.setText(Db.getRow(rowid).get("unit").toString());
		tvU.setTextColor(Color.GRAY);
	}
	
	public void changeFrameColor(int drawable, int color, LinearLayout ll){
		
		Drawable d = ResourcesCompat.getDrawable(getResources(),drawable, null);
        if (d instanceof ShapeDrawable) {
        	ShapeDrawable shapedrawable = (ShapeDrawable) d.mutate(); 
        	shapedrawable.getPaint().setColor(color);
        }else if (d instanceof GradientDrawable) {
        	// For GradientDrawable resources, a 3 px stroke in the given color is applied and the
        	// drawable becomes the panel background. The fill is left to changeBackgroundColor.
        	GradientDrawable shapedrawable = (GradientDrawable) d;
        	shapedrawable.setStroke(3, color);
        	ll.setBackground(shapedrawable);
        }else if (d instanceof ColorDrawable) {
        	ColorDrawable shapedrawable = (ColorDrawable) d.mutate();
        	shapedrawable .setColor(color);
        }
    }
	
	public void changeBackgroundColor(int drawable, int color, LinearLayout ll){
		
		Drawable d = ResourcesCompat.getDrawable(getResources(),drawable, null);
        if (d instanceof ShapeDrawable) {
        	ShapeDrawable shapedrawable = (ShapeDrawable) d.mutate(); 
        	shapedrawable.getPaint().setColor(color);
        }else if (d instanceof GradientDrawable) {
        	GradientDrawable shapedrawable = (GradientDrawable) d;
        	// For GradientDrawable resources, the fill color is set and the drawable is reassigned
        	// as the background. A color of 0 clears the fill, while LTGRAY marks a trace as
        	// drawn.
        	shapedrawable.setColor(color);
        	ll.setBackground(shapedrawable);
        }else if (d instanceof ColorDrawable) {
        	ColorDrawable shapedrawable = (ColorDrawable) d.mutate();
        	shapedrawable .setColor(color);
        }
    }
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{    
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY)
	    {
	        // A finger moving right to left by more than SWIPE_MIN_DISTANCE px, faster than the
	        // velocity threshold, opens the next record. The opposite direction opens the previous
	        // one.
	        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
	                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	        {
	           // right() wraps from the last record back to the first.
	           right();
	            return false;
	        }
	        
	        else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
	                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	        {
	        	left();
	            return false;
	        }
	        
	        // Every branch returns false, so the fling is not reported as consumed, while the
	        // navigation inside it still happens.
	        return false;
	    }
	}
}
