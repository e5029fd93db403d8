/*
 * Independent static helpers with no shared state. They build a display number format from a range
 * and unit, make timestamp strings for display and for file names, show a custom toast, have the
 * media scanner index a file, and check or set lists of flags.
 */
package eu.pelnerix.slcmlib.utils;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import eu.pelnerix.slcmlib.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {


    /**
     * The volt unit gets four decimals and "%" gets two. Any other unit takes its decimals from
     * natRange * dispConv / 5000.
     */
    public static DecimalFormat displayFormat(Float natRange, Float dispConv, String dispUnit,Context context)
    {
        int decimals=0;
        boolean noDecimals = true;
        String pattern = "###0";
        StringBuilder patternBuilder = new StringBuilder("###0");
        DecimalFormat df;
        // US symbols with '.' forced as the separator keep the output independent of the device
        // locale, so a value is never shown as 1,5.
        DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.US);
        dfs.setDecimalSeparator('.');

        // equals is called on dispUnit, so it must not be null.
        if(dispUnit.equals(context.getResources().getString(R.string.calib_voltage_unit)))
        {
            df = new DecimalFormat("###0.0000");
            df.setDecimalFormatSymbols(dfs);
        }
        else if(dispUnit.equals("%"))
        {
            df = new DecimalFormat("###0.00");
            df.setDecimalFormatSymbols(dfs);
        }
        else
        {
            // Unboxing natRange and dispConv throws NullPointerException if either is null.
            float dispRange = natRange * dispConv;
            float step = dispRange / 5000;

            // Counts how many times the step must be multiplied by 10 to reach 1, capped at 4.
            // Example: 1 * 100 / 5000 = 0.02, then 0.2, then 2, giving "###0.00". A product of
            // 5000 or more stays "###0", and zero gives four decimals.
            if (step < 1) {
                float f = step;
                // count the decimal places needed (at most 4)
                for (int t = 0; f < 1 && t < 4; t++) {
                    f *= 10;
                    decimals = t + 1;
                }
                // Index 4 is just after "###0", so the pattern becomes "###0." before the zeros
                // are appended.
                patternBuilder.insert(4, '.');
                pattern = patternBuilder.toString();

                noDecimals = false;
            }
            // Used as is when step is 1 or more; replaced below when decimals are needed.
            df = new DecimalFormat("###0");
            df.setDecimalFormatSymbols(dfs);

            if (!noDecimals) {
                for (int t = 0; t < decimals; t++) {
                    StringBuilder builder= new StringBuilder(pattern);
                    builder.insert(pattern.length(), '0');
                    pattern = builder.toString();
                }
                df = new DecimalFormat(pattern);
                df.setDecimalFormatSymbols(dfs);
            }
        }
        
        return (df);
    }

    //get current time and date as text
    public static String date(){
        Calendar c = Calendar.getInstance();
        String min = "";
        String sec ="";
        String month="";
        String day= "";
        String hour="";
        String result;

        if(c.get(Calendar.MINUTE)<10){min = "0" + c.get(Calendar.MINUTE);} else{ min = "" + c.get(Calendar.MINUTE);}
        if(c.get(Calendar.SECOND)<10){sec = "0"+c.get(Calendar.SECOND); } else{sec = ""+ c.get(Calendar.SECOND);}
        // Calendar.MONTH counts from 0, hence the +1.
        if((c.get(Calendar.MONTH)+1)<10){month = "0"+(c.get(Calendar.MONTH)+1); } else{month = ""+(c.get(Calendar.MONTH)+1);}
        if(c.get(Calendar.DAY_OF_MONTH)<10){day = "0"+ c.get(Calendar.DAY_OF_MONTH); }else{day = ""+ c.get(Calendar.DAY_OF_MONTH);}
        if(c.get(Calendar.HOUR_OF_DAY)<10){hour = "0"+c.get(Calendar.HOUR_OF_DAY);}else {hour =""+c.get(Calendar.HOUR_OF_DAY);}
        result = ""+c.get(Calendar.YEAR)+"."+month+"."+day+". "+hour+":"+min+":"+sec;
        
        return result;
    }
    //get time and date for export file
    public static String date_export(){
        Calendar c = Calendar.getInstance();
        String min = "";
        String sec ="";
        String month="";
        String day= "";
        String hour="";
        String result;

        if(c.get(Calendar.MINUTE)<10){min = "0" + c.get(Calendar.MINUTE);} else{ min = "" + c.get(Calendar.MINUTE);}
        if(c.get(Calendar.SECOND)<10){ sec = "0"+c.get(Calendar.SECOND); } else{sec = ""+ c.get(Calendar.SECOND);}
        if((c.get(Calendar.MONTH)+1)<10){month = "0"+(c.get(Calendar.MONTH)+1); } else{month = ""+(c.get(Calendar.MONTH)+1);}
        if(c.get(Calendar.DAY_OF_MONTH)<10){day = "0"+ c.get(Calendar.DAY_OF_MONTH); }else{day = ""+ c.get(Calendar.DAY_OF_MONTH);}
        if(c.get(Calendar.HOUR_OF_DAY)<10){hour = "0"+c.get(Calendar.HOUR_OF_DAY);}else {hour =""+c.get(Calendar.HOUR_OF_DAY);}
        result = ""+c.get(Calendar.YEAR)+month+day+"_"+hour+min+sec;

        return result;
    }


    /**
     * context must be an Activity because it is cast to one; any other Context throws
     * ClassCastException. The message text is looked up from msgId and shown for
     * Toast.LENGTH_LONG.
     */
    public static void showCustomToast(Context context, int msgId){
        // The root is looked up in the activity's current view tree. When no view has that id, the
        // root is null and the toast layout is inflated on its own.
        View layout = LayoutInflater.from(context).inflate(R.layout.warn_toast,((Activity) context).findViewById(R.id.toast_layout_root));
        TextView textView = layout.findViewById(R.id.textViewT1);
        textView.setText(context.getResources().getString(msgId));

        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Asks the media scanner to index the file so that other apps can see it; the null MIME type
     * list lets the scanner infer the type from the file extension. The callback only logs once
     * the asynchronous scan finishes.
     */
    public static void scanFile(Context context, String path) {

        MediaScannerConnection.scanFile(context, new String[]{path},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });
    }

    //check if shared array is filled with true
    public static boolean areAllTrue(List<Boolean> array)
    {
        // An empty list returns true, and a null element throws NullPointerException when unboxed.
        for(Boolean b : array) if(!b) return false;
        return true;
    }

    //set the first 7 elements in array to the same value
    public static void setAll(List<Boolean> array,  Boolean val){
        // Writes exactly indices 0 to 6: a list shorter than 7 throws IndexOutOfBoundsException,
        // and elements past index 6 are left alone.
        for (int i = 0; i < 7; i++) { array.set(i, val); }
    }
}
