/*
 * Holds one device's settings and stores them in Android SharedPreferences, one preferences file
 * per address with every non-alphanumeric character stripped. ReadStored fills the fields from the
 * file named by a MAC. SaveSettings writes every field back to the file named by the current
 * address field. ClearSettings empties a device file and a second named file. All three take their
 * Context from MainActivityCommon.Instance, so that instance must exist before any of them is
 * called. copyFrom moves a whole set of values between two objects.
 */
package eu.pelnerix.slcmlib.settings;

import android.content.Context;
import android.content.SharedPreferences;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;

public class MainSettings
{
    /**
     * Also names the preferences file: SaveSettings keys the file by this value after
     * ConvertAddress, so it must hold the device address before saving.
     */
    public String  address = "";
    public String name = "";
    private String firmware = "";
    private String laird_version = "";
    private Integer maxRate = 0;
    /**
     * The field default is "F", but ReadStored replaces it with "" when a stored record lacks the
     * type key.
     */
    public String cellType = "F";
    private String  natUnit = "N";
    public String  dispUnit = "N";
    public Float dispRate = 0f;
    public Float trigger = 0f;
    public Integer offTime = 0;
    private Float holdZ1 = 0f;
    private Float volt1 = 0f;
    private String eMail = "";
    public boolean autoSave = false;
    public boolean Sum = false;

    public MainSettings() {
    }
    /**
     * Copies every field, private ones included, by reference. String, Float and Integer objects
     * are immutable, so a later assignment on either object does not change the other.
     */
    public void copyFrom(MainSettings mainSettings){
        this.address = mainSettings.address;
        this.name = mainSettings.name;
        this.firmware = mainSettings.firmware;
        this.laird_version = mainSettings.laird_version;
        this.maxRate = mainSettings.maxRate;
        this.cellType = mainSettings.cellType;
        this.natUnit = mainSettings.natUnit;
        this.dispUnit = mainSettings.dispUnit;
        this.dispRate = mainSettings.dispRate;
        this.trigger = mainSettings.trigger;
        this.offTime = mainSettings.offTime;
        this.holdZ1 = mainSettings.holdZ1;
        this.volt1 = mainSettings.volt1;
        this.eMail = mainSettings.eMail;
        this.autoSave = mainSettings.autoSave;
        this.Sum = mainSettings.Sum;
    }

    /**
     * Opens the file named by the stripped MAC and reads address and name first. Only when the
     * stored address is non-empty does it load the rest and return true. Otherwise it returns
     * false with address and name already overwritten (empty when the file holds nothing) and
     * every other field left as before.
     */
    public boolean ReadStored(String mac)
    {
        String tempAddress = ConvertAddress(mac);

        Context context = MainActivityCommon.Instance.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(tempAddress, Context.MODE_PRIVATE);
        address = preferences.getString(context.getResources().getString(R.string.stored_address),"");
        name = preferences.getString(context.getResources().getString(R.string.stored_name),"");

        // A non-empty stored address is the marker that a full record was saved for this device.
        if(address.length()>0)
        {
            firmware = preferences.getString(context.getResources().getString(R.string.stored_firmware),"");
            laird_version = preferences.getString(context.getResources().getString(R.string.stored_laird_version),"");
            maxRate = preferences.getInt(context.getResources().getString(R.string.stored_maxRate),0);
            cellType = preferences.getString(context.getResources().getString(R.string.stored_type),"");
            // Missing unit keys fall back to "N", the same as the field defaults; cellType above
            // is the one key whose fallback differs from its field default.
            natUnit = preferences.getString(context.getResources().getString(R.string.stored_nativeUnit),"N");
            dispUnit = preferences.getString(context.getResources().getString(R.string.stored_displayUnit),"N");
            dispRate = preferences.getFloat(context.getResources().getString(R.string.stored_displayRate),0.f);
            trigger = preferences.getFloat(context.getResources().getString(R.string.stored_trigger),0.f);
            offTime = preferences.getInt(context.getResources().getString(R.string.stored_offTime),0);
            holdZ1 = preferences.getFloat(context.getResources().getString(R.string.stored_hold_Z1),0.f);
            volt1 = preferences.getFloat(context.getResources().getString(R.string.stored_volt1),0.f);
            eMail = preferences.getString(context.getResources().getString(R.string.stored_mail),"");
            autoSave = preferences.getBoolean(context.getResources().getString(R.string.stored_autosave), false);
            Sum = preferences.getBoolean(context.getResources().getString(R.string.stored_sum),false);
            return true;
        }
        return false;
    }
    /**
     * Writes all sixteen fields through one editor and commits with apply(). apply() updates the
     * in-memory preferences at once and writes to disk in the background, so a ReadStored right
     * after this sees the new values.
     */
    public void SaveSettings()
    {
        Context context = MainActivityCommon.Instance.getApplicationContext();
        // Writes to the per-address file that ReadStored opens ("Main" for the main settings).
        SharedPreferences preferences = context.getSharedPreferences(ConvertAddress(address), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getResources().getString(R.string.stored_address), address);
        editor.putString(context.getResources().getString(R.string.stored_name), name);
        editor.putString(context.getResources().getString(R.string.stored_firmware), firmware);
        editor.putString(context.getResources().getString(R.string.stored_laird_version), laird_version);
        // putInt and putFloat unbox the Integer and Float fields, so a field set to null throws
        // NullPointerException here.
        editor.putInt(context.getResources().getString(R.string.stored_maxRate), maxRate);
        editor.putString(context.getResources().getString(R.string.stored_type), cellType);
        editor.putString(context.getResources().getString(R.string.stored_nativeUnit), natUnit);
        editor.putString(context.getResources().getString(R.string.stored_displayUnit), dispUnit);
        editor.putFloat(context.getResources().getString(R.string.stored_displayRate), dispRate);
        editor.putFloat(context.getResources().getString(R.string.stored_trigger),trigger);
        editor.putInt(context.getResources().getString(R.string.stored_offTime),offTime);
        editor.putFloat(context.getResources().getString(R.string.stored_hold_Z1),holdZ1);
        editor.putFloat(context.getResources().getString(R.string.stored_volt1), volt1);
        editor.putString(context.getResources().getString(R.string.stored_mail), eMail);
        editor.putBoolean(context.getResources().getString(R.string.stored_autosave),autoSave);
        editor.putBoolean(context.getResources().getString(R.string.stored_sum),Sum);
        editor.apply();
    }
    /**
     * Empties the device's preferences file, reloads from it, then empties the file named by
     * factorySettings. That second name is used as given, without ConvertAddress.
     */
    public void ClearSettings(String Address,String factorySettings)
    {
        String tempAddress = ConvertAddress(Address);

        Context context = MainActivityCommon.Instance.getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences(tempAddress, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // apply() clears the in-memory copy at once, so the ReadStored below finds no address. It
        // sets address and name to empty, returns false (ignored here) and leaves the other fields
        // unchanged.
        editor.clear().apply();
        ReadStored(Address);
        SharedPreferences preferences2 = context.getSharedPreferences(factorySettings, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.clear().apply();
    }
    /**
     * Keeps only ASCII digits and letters and preserves case; for example "00:1A:bc:2D" becomes
     * "001Abc2D". Because case is kept, the same address written in upper and in lower case maps
     * to two different preferences files.
     */
    private String ConvertAddress(String address)
    {
        char[] convertNonAlphanumeric = address.toCharArray();
        String TempAddress = "";
        for (char aConvertNonAlphanumeric : convertNonAlphanumeric) {
            if (('0' <= aConvertNonAlphanumeric && aConvertNonAlphanumeric <= '9') || ('A'<=aConvertNonAlphanumeric && aConvertNonAlphanumeric<='Z') || ('a'<=aConvertNonAlphanumeric && aConvertNonAlphanumeric<='z'))
                TempAddress += aConvertNonAlphanumeric;
        }
        return TempAddress;
    }
}
