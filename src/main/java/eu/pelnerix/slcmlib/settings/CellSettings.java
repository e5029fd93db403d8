/*
 * Holds one sensor cell's configuration and calibration values and stores them per device in an
 * Android SharedPreferences file. The file is named after the device address with every character
 * other than an ASCII letter or digit removed. ReadStored loads the fields and then derives
 * conversion factors through convertRange, convertCalib and convertCheck. Each conversion finds
 * the native unit and a target unit in a string-array resource chosen by cellType, then uses their
 * positions as row and column in a conversion table. SaveSettings writes back the fields
 * ReadStored loads; the derived ranges, factors and fVal temporaries are not stored. All storage
 * and conversion methods get the context through MainActivityCommon.Instance, so that instance
 * must be set before they run.
 */
package eu.pelnerix.slcmlib.settings;

import android.content.Context;
import android.content.SharedPreferences;

import eu.pelnerix.slcmlib.R;
import eu.pelnerix.slcmlib.activities.MainActivityCommon;

/**
 * All fields are mutable instance state; copyFrom copies them one by one from another instance
 * rather than sharing the instance.
 */
public class CellSettings {


    /**
     * The row and column order must match the order of entries in the force unit string array,
     * because the conversion methods use the matched array positions as indices. For example,
     * convF[0][2] = 0.2248 turns 500 in the unit at position 0 into 112.4 in the unit at position
     * 2.
     */
    private Float [] [] convF = new Float[][] { // force unit conversion: row = source unit, column = target unit
                {1.0f, 0.10197f, 0.2248f, 1.0197E-4f},
                {9.806806f, 1.0f, 2.2046f, 1.0E-3f},
                {4.4483986f, 0.45359704f, 1.0f, 4.5359702E-4f},
                {9.806806E3f, 1.0E3f, 2204.6f, 1.0f}
    };

    /**
     * Follows the same indexing rule against the torque unit array. With 6 rows and 6 columns, a
     * unit matched beyond position 5 fails the bounds check in the conversion methods and gets
     * factor 1.0.
     */
    private Float [] [] convM = new Float[][] { // torque unit conversion: row = source unit, column = target unit
                {1.0f, 10.0f, 100.0f, 10.1972f, 8.850749f, 0.7375624f},
                {0.1f, 1.0f, 10.0f, 1.0197f, 0.8850749f, 0.07375624f},
                {0.01f, 0.1f, 1.0f, 0.102f, 0.08850749f, 0.007375624f},
                {0.098066136f, 0.98066133f, 9.806614f, 1.0f, 0.86795884f, 0.07232989f},
                {0.11298479f, 1.1298479f, 11.298479f, 1.1521f, 1.0f, 0.083333336f},
                {1.3558174f, 13.558174f, 135.58174f, 13.8255f, 12.0f, 1f}
    };

    /**
     * Has one entry only, so only position 0 converted to position 0 finds a factor. Any other
     * pressure unit pair falls through the bounds check to 1.0.
     */
    private Float [] [] convP = new Float[][] {
                {1.0f},
    };

    /**
     * Also saved inside the preference file. ReadStored treats an empty stored address as meaning
     * no settings were saved.
     */
    public String address = "";     // device-address (storage key)
    public String name = "";        // devicename
    public String firmware = "";    // Firmware
    public String laird_version = "";
    /**
     * Selects the unit array and table in the conversion methods. Any other value, including the
     * empty default, leaves every factor at 1.0.
     */
    public String cellType = "";  // F or M or P for ID-String
    private String design = "";
    private String serial = "";  // Fabrication order number
    public String chanel = "";  // Broadcast-Chanel
    public Integer maxRate = 0;   // MaxRate for Sensor
    /**
     * Must equal one entry of the cell type's unit array exactly, or no conversion is applied.
     */
    public String natUnit = "";
    public Float natRange = 0.0f;
    /**
     * Not persisted. It is recomputed from natRange by convertRange.
     */
    public Float dispRange = 0.0f;
    public Float dispScale = 0.0f;

    public Integer direction = 0; //Compression + / Snap -
    /**
     * setFloats copies these raw counts into fValNA, fValNB, fValA and fValB.
     */
    public Long rawNZero = 0L;
    public Long rawNFull = 0L;
    public Long rawZero = 0L;
    public Long rawFull = 0L;
    public Float tareZero = 0.0f;
    /**
     * Target unit of convertCalib. ReadStored also copies it into chkUnit.
     */
    public String calUnit = "";
    public Float calNominal = 0.0f;
    /**
     * Target unit of convertRange.
     */
    public String dispUnit = "";

    public Long raw0mv1 = 0L;
    public Float maxmv1 = 0.0f;
    public Float grad1 = 0.0f;
    public String calDate = "";

    public Float dispRate = 0.0f;
    /**
     * The initial value "Continuous" holds only until ReadStored succeeds; a missing stored key
     * then yields "" instead.
     */
    private String mode = "Continuous";
    private Float tmo = 0.0f;
    public Float trigger = 0.0f;
    Float lower = 0.0f;
    Float upper = 0.0f;
    private Float disp_lower = 0.0f;
    private Float disp_upper = 0.0f;
    private Integer bins = 0;
    public Float length = 0.0f;
    public Integer offTime = 0;
    public Float holdZ1 = 0.0f;
    public Float volt1 = 0.0f;
    private String eMail = "";

    boolean autoSave = false;
    private boolean limitAlarm = false;
    public int frame_color = 0;


/* For converting values */
    public String chkUnit = "";
    /**
     * natRange expressed in chkUnit, set by convertCheck and not persisted.
     */
    public Float checkRange = 0.0f;
    /**
     * Factor from natUnit to dispUnit; it stays 1.0 when either unit is not found.
     */
    public Float dispConv = 1.0f;
    public Float calConv = 1.0f;
    private Float chkConv = 1.0f;

    /* temps for data-processing */
    public Float fValA = 0.0f;
    /**
     * Filled by setFloats from the raw longs and calNominal; none of these temporaries is
     * persisted.
     */
    public Float fValB = 0.0f;
    public Float fValNA  = 0.0f;
    public Float fValNB = 0.0f;
    public Float fValC = 0.0f;

    /**
     * Returns true only when the stored address is non-empty. In that case every persisted field
     * is loaded, chkUnit is reset to calUnit, and the three conversions run. On false, address and
     * name are overwritten with "" or the stored name, but all other fields keep their previous
     * values.
     */
    public boolean  ReadStored (String addr_key) {
        boolean ok = false;
        // For example, "00:1A:2B" becomes "001A2B", so addresses that differ only in separators
        // map to the same file.
        addr_key = ConvertAddress(addr_key);
        Context ctx = MainActivityCommon.Instance.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(addr_key, Context.MODE_PRIVATE);
        address = prefs.getString (ctx.getResources().getString(R.string.stored_address), "");
        name = prefs.getString(ctx.getResources().getString(R.string.stored_name), "");
        if (address.length() > 0) {
            firmware  = prefs.getString(ctx.getResources().getString(R.string.stored_firmware), "");
            laird_version  = prefs.getString(ctx.getResources().getString(R.string.stored_laird_version), "");
            cellType = prefs.getString(ctx.getResources().getString(R.string.stored_type), "");
            design = prefs.getString(ctx.getResources().getString(R.string.stored_design), "");
            serial = prefs.getString(ctx.getResources().getString(R.string.stored_serial), "");
            chanel  = prefs.getString(ctx.getResources().getString(R.string.stored_chanel), "");
            maxRate  = prefs.getInt(ctx.getResources().getString(R.string.stored_maxRate), 0);

            natUnit = prefs.getString (ctx.getResources().getString(R.string.stored_nativeUnit),"");
            natRange = prefs.getFloat  (ctx.getResources().getString(R.string.stored_range), 0.0f);              // Full-Range native unit
            // Zeroed rather than read, because it is derived; convertRange below overwrites it
            // from natRange.
            dispRange = 0.0f;              // Full-Range display unit
            dispScale = prefs.getFloat (ctx.getResources().getString(R.string.stored_yScale), 0.0f);              // Full-Scale deflection range

            direction = prefs.getInt (ctx.getResources().getString(R.string.stored_direction), 0);                   // Force + Snap -
            rawNZero = prefs.getLong  (ctx.getResources().getString(R.string.stored_rawNZero), 0);
            rawNFull = prefs.getLong  (ctx.getResources().getString(R.string.stored_rawNFull), 0);
            rawZero = prefs.getLong   (ctx.getResources().getString(R.string.stored_rawZero), 0);
            rawFull = prefs.getLong   (ctx.getResources().getString(R.string.stored_rawFull), 0);
            tareZero = prefs.getFloat (ctx.getResources().getString(R.string.stored_tareZero), 0.0f);
            calUnit = prefs.getString (ctx.getResources().getString(R.string.stored_calibUnit), "");
            calNominal = prefs.getFloat(ctx.getResources().getString(R.string.stored_calibNominal), 0.0f);
            dispUnit = prefs.getString(ctx.getResources().getString(R.string.stored_displayUnit), "");
            raw0mv1 = prefs.getLong   (ctx.getResources().getString(R.string.stored_raw0mv1), 0);
            maxmv1 = prefs.getFloat   (ctx.getResources().getString(R.string.stored_maxmv1), 0.0f);
            grad1 = prefs.getFloat    (ctx.getResources().getString(R.string.stored_grad1), 0.0f);
            calDate = prefs.getString (ctx.getResources().getString(R.string.stored_calibDate), "");

            dispRate = prefs.getFloat (ctx.getResources().getString(R.string.stored_displayRate), 0.0f);
            mode = prefs.getString    (ctx.getResources().getString(R.string.stored_mode), "");                         // "Continuous"/"Trigger"
            tmo = prefs.getFloat      (ctx.getResources().getString(R.string.stored_tmo), 0.0f);
            trigger = prefs.getFloat  (ctx.getResources().getString(R.string.stored_trigger), 0.0f);
            lower = prefs.getFloat    (ctx.getResources().getString(R.string.stored_lower), 0.0f);
            upper = prefs.getFloat    (ctx.getResources().getString(R.string.stored_upper), 0.0f);
            disp_lower = prefs.getFloat (ctx.getResources().getString(R.string.stored_disp_lower), 0.0f);
            disp_upper = prefs.getFloat (ctx.getResources().getString(R.string.stored_disp_upper), 0.0f);
            bins = prefs.getInt       (ctx.getResources().getString(R.string.stored_bins), 0);
            length = prefs.getFloat   (ctx.getResources().getString(R.string.stored_length), 0.0f);
            offTime = prefs.getInt    (ctx.getResources().getString(R.string.stored_offTime), 0);
            holdZ1 = prefs.getFloat   (ctx.getResources().getString(R.string.stored_hold_Z1), 0.0f);
            volt1 = prefs.getFloat    (ctx.getResources().getString(R.string.stored_volt1), 0.0f);
            eMail = prefs.getString   (ctx.getResources().getString(R.string.stored_mail), "");
            autoSave = prefs.getBoolean(ctx.getResources().getString(R.string.stored_autosave), false);
            limitAlarm = prefs.getBoolean(ctx.getResources().getString(R.string.stored_limit_alarm), false);
            frame_color = prefs.getInt(ctx.getResources().getString(R.string.stored_frame_color), 0);

            // chkUnit is not persisted, so after every load it starts equal to calUnit. checkRange
            // and chkConv then use the same factor as calConv.
            chkUnit = calUnit;
            // These calls need cellType, natUnit, dispUnit, calUnit and chkUnit to be loaded
            // first, which is why they come after all reads.
            convertRange();
            convertCalib();
            convertCheck();
            ok = true;
        }
        return ok;
    }
    /**
     * Writes each persistent field under the same resource key ReadStored uses, so both methods
     * must change together when a field is added. dispRange, chkUnit, checkRange, the factors and
     * fVal values are not written.
     */
    public void  SaveSettings (String addr_key) {
        addr_key = ConvertAddress(addr_key);
        Context ctx = MainActivityCommon.Instance.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(addr_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor  editor = prefs.edit();
        // An empty address saved here makes a later ReadStored report that nothing is stored, even
        // though the other values were written.
        editor.putString(ctx.getResources().getString(R.string.stored_address), address);
        editor.putString(ctx.getResources().getString(R.string.stored_name), name);
        editor.putString (ctx.getResources().getString(R.string.stored_firmware), firmware);
        editor.putString (ctx.getResources().getString(R.string.stored_laird_version), laird_version);
        editor.putInt(ctx.getResources().getString(R.string.stored_maxRate), maxRate);
        editor.putString(ctx.getResources().getString(R.string.stored_type), cellType);
        editor.putString(ctx.getResources().getString(R.string.stored_design), design);
        editor.putString(ctx.getResources().getString(R.string.stored_serial), serial);
        editor.putString (ctx.getResources().getString(R.string.stored_chanel), chanel);

        editor.putString (ctx.getResources().getString(R.string.stored_nativeUnit), natUnit);
        editor.putFloat  (ctx.getResources().getString(R.string.stored_range), natRange);              // Full-Range native unit
        editor.putFloat (ctx.getResources().getString(R.string.stored_yScale), dispScale);              // Full-Scale deflection range
        editor.putInt (ctx.getResources().getString(R.string.stored_direction), direction);                   // Compression or Snap
        editor.putLong  (ctx.getResources().getString(R.string.stored_rawZero), rawZero);
        editor.putLong   (ctx.getResources().getString(R.string.stored_rawFull), rawFull);
        editor.putLong  (ctx.getResources().getString(R.string.stored_rawNZero), rawNZero);
        editor.putLong   (ctx.getResources().getString(R.string.stored_rawNFull), rawNFull);
        editor.putFloat (ctx.getResources().getString(R.string.stored_tareZero), tareZero);
        editor.putString (ctx.getResources().getString(R.string.stored_calibUnit), calUnit);    // Calib unit
        editor.putFloat(ctx.getResources().getString(R.string.stored_calibNominal), calNominal);
        editor.putString(ctx.getResources().getString(R.string.stored_displayUnit), dispUnit); // Display unit
        editor.putLong   (ctx.getResources().getString(R.string.stored_raw0mv1), raw0mv1);
        editor.putFloat   (ctx.getResources().getString(R.string.stored_maxmv1), maxmv1);
        editor.putFloat    (ctx.getResources().getString(R.string.stored_grad1), grad1);
        editor.putString (ctx.getResources().getString(R.string.stored_calibDate), calDate);

        editor.putFloat (ctx.getResources().getString(R.string.stored_displayRate), dispRate);
        editor.putString    (ctx.getResources().getString(R.string.stored_mode), mode);                         // "Continuous"/"Trigger"
        editor.putFloat      (ctx.getResources().getString(R.string.stored_tmo), tmo);
        editor.putFloat    (ctx.getResources().getString(R.string.stored_trigger), trigger);
        editor.putFloat    (ctx.getResources().getString(R.string.stored_lower), lower);
        editor.putFloat    (ctx.getResources().getString(R.string.stored_upper), upper);
        editor.putFloat (ctx.getResources().getString(R.string.stored_disp_lower), disp_lower);
        editor.putFloat (ctx.getResources().getString(R.string.stored_disp_upper), disp_upper);
        editor.putInt        (ctx.getResources().getString(R.string.stored_bins), bins);
        editor.putFloat    (ctx.getResources().getString(R.string.stored_length), length);
        editor.putInt    (ctx.getResources().getString(R.string.stored_offTime), offTime);
        editor.putFloat    (ctx.getResources().getString(R.string.stored_hold_Z1), holdZ1);
        editor.putFloat    (ctx.getResources().getString(R.string.stored_volt1), volt1);
        editor.putString   (ctx.getResources().getString(R.string.stored_mail), eMail);

        editor.putBoolean(ctx.getResources().getString(R.string.stored_autosave), autoSave);
        editor.putBoolean(ctx.getResources().getString(R.string.stored_limit_alarm), limitAlarm);
        editor.putInt(ctx.getResources().getString(R.string.stored_frame_color), frame_color);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no success result reaches the caller.
        editor.apply();
    }
    /**
     * Empties the device's preference file and reloads it, then empties the separate preference
     * file named by file_setup. The reload returns false and blanks address and name, but the
     * other fields in this object keep their old values.
     */
    public void  ClearSettings (String addr_key, String file_setup) {
        addr_key = ConvertAddress(addr_key);
        Context ctx = MainActivityCommon.Instance.getApplicationContext();
        SharedPreferences prefs = ctx.getSharedPreferences(addr_key, Context.MODE_PRIVATE);
        SharedPreferences.Editor  editor = prefs.edit();
        editor.clear();
        editor.apply();
        // Passes the already converted key; converting it again gives the same string, since only
        // letters and digits remain.
        ReadStored (addr_key);
        SharedPreferences pref = ctx.getSharedPreferences(file_setup, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = pref.edit();
        editor1.clear();
        editor1.apply();
    }

    /**
     * Sets dispRange to natRange times the natUnit-to-dispUnit factor, and dispConv to that
     * factor. For cellType "F", natUnit at position 0, dispUnit at position 2 and natRange 500,
     * conv becomes 0.2248 and dispRange becomes 112.4.
     */
    public void convertRange () {
        int dest_i;
        int source_i;
        String[] unit_array = null;
        Float[][] table = null;
        float conv = 1.0f;

        Context ctx = MainActivityCommon.Instance.getApplicationContext();
        // Starting from natRange means an unknown cell type or unit leaves dispRange equal to
        // natRange.
        dispRange = natRange;

        // A switch on a String throws NullPointerException when cellType is null, for example
        // after copyFrom from an instance holding null.
        switch (cellType) {
            case "F":  unit_array = ctx.getResources().getStringArray(R.array.force_array); table = convF;  break;
            case "M":  unit_array = ctx.getResources().getStringArray(R.array.torque_array);  table = convM; break;
            case "P":  unit_array = ctx.getResources().getStringArray(R.array.pressure_array); table = convP;  break;
        }
        if (unit_array != null) {
            int array_len = unit_array.length;
            if (array_len > 0) {
                // The first matching entry wins; -1 means the unit was not found, and the check
                // below then keeps conv at 1.0.
                source_i = -1;
                for (int i = 0; i < array_len; i++)
                    if (natUnit.equals(unit_array[i])) { source_i = i; break; }
                dest_i = -1;
                for (int i = 0; i < array_len; i++)
                    if (dispUnit.equals(unit_array[i])) { dest_i = i; break; }
                if (source_i >= 0 && source_i < array_len && dest_i >= 0 && dest_i < array_len)
                    if (table != null && source_i < table.length && dest_i < table[source_i].length) conv = table[source_i][dest_i];
                // Applied even when no match was found, in which case the multiplication by 1.0
                // leaves natRange unchanged.
                dispRange *= conv;
            }
        }
        dispConv = conv;
    }
    /**
     * Uses the same lookup as convertRange but with calUnit as the target, and only stores the
     * factor. For cellType "M", natUnit at position 0 and calUnit at position 5, calConv becomes
     * 0.7375624.
     */
    public void convertCalib () {
        int dest_i;
        int source_i;
        String[] unit_array = null;
        Float[][] table = null;
        float conv = 1.0f;

        Context ctx = MainActivityCommon.Instance.getApplicationContext();

        switch (cellType) {
            case "F":  unit_array = ctx.getResources().getStringArray(R.array.force_array); table = convF;  break;
            case "M":  unit_array = ctx.getResources().getStringArray(R.array.torque_array);  table = convM; break;
            case "P":  unit_array = ctx.getResources().getStringArray(R.array.pressure_array); table = convP;  break;
        }
        if (unit_array != null) {
            int array_len = unit_array.length;
            if (array_len > 0) {
                source_i = -1;
                for (int i = 0; i < array_len; i++)
                    if (natUnit.equals(unit_array[i])) { source_i = i; break; }
                dest_i = -1;
                for (int i = 0; i < array_len; i++)
                    if (calUnit.equals(unit_array[i])) { dest_i = i; break; }
                if (source_i >= 0 && source_i < array_len && dest_i >= 0 && dest_i < array_len)
                    if (table != null && source_i < table.length && dest_i < table[source_i].length) conv = table[source_i][dest_i];
            }
        }
        calConv = conv;
    }
    /**
     * Uses the same lookup with chkUnit as the target, setting checkRange to natRange times the
     * factor and chkConv to the factor. ReadStored sets chkUnit beforehand, so this should be
     * called again after chkUnit changes.
     */
    public void convertCheck () {
        int dest_i;
        int source_i;
        String[] unit_array = null;
        Float[][] table = null;
        float conv = 1.0f;
        Context ctx = MainActivityCommon.Instance.getApplicationContext();
        checkRange = natRange;
        switch (cellType) {
            case "F":  unit_array = ctx.getResources().getStringArray(R.array.force_array); table = convF;  break;
            case "M":  unit_array = ctx.getResources().getStringArray(R.array.torque_array);  table = convM; break;
            case "P":  unit_array = ctx.getResources().getStringArray(R.array.pressure_array); table = convP;  break;
        }
        if (unit_array != null) {
            int array_len = unit_array.length;
            if (array_len > 0) {
                source_i = -1;
                for (int i = 0; i < array_len; i++)
                    if (natUnit.equals(unit_array[i])) { source_i = i; break; }
                dest_i = -1;
                for (int i = 0; i < array_len; i++)
                    if (chkUnit.equals(unit_array[i])) { dest_i = i; break; }
                if (source_i >= 0 && source_i < array_len && dest_i >= 0 && dest_i < array_len)
                    if (table != null && source_i < table.length && dest_i < table[source_i].length) conv = table[source_i][dest_i];
                checkRange *= conv;
            }
        }
        chkConv = conv;
    }
    /**
     * Keeps only ASCII letters and digits, in their original order. Input with none of these gives
     * "", which then serves as the preference file name. A null argument throws at toCharArray.
     */
    private String ConvertAddress(String adr) {
        String ret_val = "";
        char ch;
        char[] cbuf = adr.toCharArray();
        int len = cbuf.length;
        for (int i = 0; i < len; i++) {
            ch = cbuf[i];
            if (('0' <= ch && ch <= '9') || ('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z')) {
                ret_val += ch;
            }
        }
        return ret_val;
    }
    /**
     * The casts from long to float lose precision above 16777216; for example, a raw value of
     * 16777217 becomes 16777216.0.
     */
    public void setFloats () {
        fValA = (float) rawZero;
        fValB = (float) rawFull;
        fValNA = (float) rawNZero;
        fValNB = (float) rawNFull;
        fValC = calNominal;
    }
    /**
     * Copies every field, including private and derived ones, so the copy needs no conversion call
     * afterwards. String and Float are immutable, so later assignments on one instance do not
     * change the other. val must be non-null.
     */
    public void copyFrom (CellSettings val) {
        address = val.address;
        name = val.name;
        firmware = val.firmware;
        laird_version = val.laird_version;
        cellType = val.cellType;
        design = val.design;
        serial = val.serial;
        chanel = val.chanel;
        maxRate = val.maxRate;

        natUnit = val.natUnit;
        natRange = val.natRange;              // Full-Range native unit
        // Copied as is rather than recomputed, which keeps it consistent with the copied dispConv.
        dispRange = val.dispRange;              // Full-Range display unit
        dispScale = val.dispScale;              // Full-Scale deflection range

        direction = val.direction;                   // Compression or Snap
        rawNZero = val.rawNZero;
        rawNFull = val.rawNFull;
        rawZero = val.rawZero;
        rawFull = val.rawFull;
        tareZero = val.tareZero;
        calUnit = val.calUnit;    // Calib unit
        calNominal = val.calNominal;     // Calib nominal-weight
        dispUnit = val.dispUnit; // Display unit

        raw0mv1 = val.raw0mv1;
        maxmv1 = val.maxmv1;
        grad1 = val.grad1;
        calDate = val.calDate;

        dispRate = val.dispRate;
        mode = val.mode;                         // "Continuous"/"Trigger"
        tmo = val.tmo;
        trigger = val.trigger;
        lower = val.lower;
        upper = val.upper;
        disp_lower = val.disp_lower;
        disp_upper = val.disp_upper;
        bins = val.bins;
        length = val.length;
        offTime = val.offTime;
        holdZ1 = val.holdZ1;
        volt1 = val.volt1;
        eMail = val.eMail;

        autoSave = val.autoSave;
        limitAlarm = val.limitAlarm;
        frame_color = val.frame_color;


/* For converting values */
        chkUnit = val.chkUnit;
        // These derived values are copied directly, so they match whatever conversions were last
        // run on val.
        checkRange = val.checkRange;
        dispConv = val.dispConv;
        calConv = val.calConv;
        chkConv = val.chkConv;

        /* temps for data-processing */
        fValA = val.fValA;
        fValB = val.fValB;
        fValNA  = val.fValNA;
        fValNB = val.fValNB;
        fValC = val.fValC;
    }

}
