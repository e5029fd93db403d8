/*
 * Holds one cell's recorded samples together with a running sample counter and the peak value that
 * ModeManager copies in.
 */
package eu.pelnerix.slcmlib.modemanager;

import java.io.Serializable;
import java.util.LinkedList;

public class ModeData implements Serializable {
    public LinkedList<Float> MeasuredData = new LinkedList<>();

    public int lastX;
    public float max1;

    ModeData() {}

    /**
     * _dataCnt is the caller's running count, so once more than 5000 samples have been added the
     * oldest is dropped each time and at most 5000 stay in the list, while lastX still counts
     * every call.
     */
    void Add(float _dataItem, long _dataCnt) {
        MeasuredData.add(_dataItem);

        if (_dataCnt > 5000) {
            MeasuredData.removeFirst();
        }
        lastX++;
    }
}
