/*
 * Writes the rows of a fixed list of database tables as XML-style markup, either to a file path or
 * to an open file descriptor. Either exportData overload opens a buffered stream and stores an
 * Exporter in mExporter, then export walks the table list. For each non-empty table, exportTable
 * streams every cursor row through the Exporter's start and end calls. mExporter is the state
 * shared across these methods, so export only works after exportData has set it.
 */
package eu.pelnerix.slcmlib.utils;

import android.app.Activity;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseDump extends Activity{

    /**
     * Supplies isTableEmpty and getAllRows for every table that export reads.
     */
    private myDBClass mDb;

    public DatabaseDump(myDBClass dataBase)
    {
        mDb = dataBase;
    }
    /**
     * Set by either exportData overload before export runs; export writes through it and closes
     * its stream.
     */
    private Exporter mExporter;

    /**
     * An existing file is deleted and recreated, so each export replaces the previous contents.
     * Returns false when the file could not be created or written.
     */
    public boolean exportData(String targetPath) {
        File outputFile = new File(targetPath);
        boolean deleted =false ;
        boolean created = false;
        // An existing file is deleted here and recreated in the block below, while a missing file
        // is created directly, so at most one of the two blocks opens the stream.
        if(outputFile.exists()){
            deleted = outputFile.delete();
        }
        else {
            //just to create file
            try {
                created = outputFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(outputFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                mExporter = new Exporter(bos);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        if(deleted){
            try {
                created = outputFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(outputFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                mExporter = new Exporter(bos);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!deleted||!created) {
            Log.d("FileCreate", "Fail ");
        }
        if (mExporter == null)
            return false;

        return export();

    }

    /**
     * Writes to an already open descriptor instead of a path. export closes the buffered stream
     * before the descriptor itself is closed. Its true/false result is dropped here, so only
     * failures in opening the stream or closing the descriptor reach the caller as IOException.
     */
    public void exportData(ParcelFileDescriptor descriptor) throws IOException {
        FileOutputStream fos = new FileOutputStream(descriptor.getFileDescriptor());
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        mExporter = new Exporter(bos);
        export();
        descriptor.close();
    }

    /**
     * Tables are written in this fixed order. Empty tables are left out entirely rather than
     * written as empty elements. Returns false, with the file closed, when a write fails.
     */
    private boolean export(){
        try {
            // The root element always carries the name "MEASURES_multi.db", whatever database mDb
            // wraps.
            mExporter.startDbExport("MEASURES_multi.db");
            // get the tables out of the given sqlite database
            if(!mDb.isTableEmpty("MEASURES_multi")){ exportTable("MEASURES_multi"); }
            if(!mDb.isTableEmpty("DEVICE1")){ exportTable("DEVICE1"); }
            if(!mDb.isTableEmpty("DEVICE2")){ exportTable("DEVICE2"); }
            if(!mDb.isTableEmpty("DEVICE3")){ exportTable("DEVICE3"); }
            if(!mDb.isTableEmpty("DEVICE4")){ exportTable("DEVICE4"); }
            if(!mDb.isTableEmpty("DEVICE5")){ exportTable("DEVICE5"); }
            if(!mDb.isTableEmpty("DEVICE6")){ exportTable("DEVICE6"); }
            if(!mDb.isTableEmpty("DEVICE7")){ exportTable("DEVICE7"); }

            // endDbExport must come before close. close also flushes the buffered stream; without
            // it the tail of the output would stay in the buffer.
            mExporter.endDbExport();
            mExporter.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Closing on failure releases the file; a second failure is only logged, so the false
            // result is still returned.
            try {
                mExporter.close();
            } catch (IOException closeException) {
                Log.d("DatabaseDump", "close: " + closeException.getMessage());
            }
            return false;
        }
    }



    /**
     * Emits one table element with a row element per cursor row and a col element per column. For
     * example, table T with columns id and v and the single row (1, "x") becomes <table
     * name='T'><row><col name='id'>1</col><col name='v'>x</col></row></table>.
     */
    private void exportTable(String tableName) throws IOException {

        mExporter.startTable(tableName);
        // get everything from table
        Cursor cur = mDb.getAllRows(tableName);
        int numcols = cur.getColumnCount();
        // move through the table, creating rows
        // and adding each column with name and value
        // to the row
        cur.moveToFirst();

        try {
            // moveToNext() past the last row leaves the position equal to getCount(), which ends
            // the loop.
            while(cur.getPosition()<cur.getCount()){
                mExporter.startRow();
                for(int i = 0; i <numcols; i++){
                    String  columnName = cur.getColumnName(i);
                    // Every column is read as text; addColumn writes a null result as an empty
                    // column.
                    String value = cur.getString(i);
                    mExporter.addColumn(columnName,value);
                }
                mExporter.endRow();
                cur.moveToNext();
            }
        } finally {
            // The cursor is closed even when a write fails. The IOException then passes on to
            // export, and endTable is skipped.
            cur.close();
        }
        mExporter.endTable();
    }
    /**
     * Writes each markup fragment straight to the stream with no line breaks or indentation. Only
     * column values are escaped; database, table and column names are written as given.
     */
    class Exporter{
        private BufferedOutputStream mbufferos;
        private static final String START_DB = "<export-database name='";
        private static final String CLOSING_WITH_TICK = "'>";
        private static final String END_DB = "</export-database>";
        private static final String START_TABLE = "<table name='";
        private static final String END_TABLE = "</table>";
        private static final String START_ROW = "<row>";
        private static final String END_ROW = "</row>";
        private static final String START_COL = "<col name='";
        private static final String END_COL = "</col>";

        Exporter(BufferedOutputStream bos){
            mbufferos = bos;
        }

        void close() throws IOException {
            if(mbufferos != null){
                mbufferos.close();
            }
        }

        void startDbExport(String dbName) throws IOException {
            String stg = START_DB+dbName+CLOSING_WITH_TICK;
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            mbufferos.write(stg.getBytes());
        }
        void endDbExport() throws IOException {
            mbufferos.write(END_DB.getBytes());
        }

        void startTable(String tableName) throws IOException {
            String stg = START_TABLE+tableName+CLOSING_WITH_TICK;
            mbufferos.write(stg.getBytes());
        }

        void endTable() throws IOException {
            mbufferos.write(END_TABLE.getBytes());
        }
        void startRow() throws IOException {
            mbufferos.write(START_ROW.getBytes());
        }

        void endRow() throws IOException {
            mbufferos.write(END_ROW.getBytes());
        }

        void addColumn(String name,String val) throws IOException {
            // Markup characters in a value are escaped, so a comment such as "a<b & c" stays text;
            // a null value is written as an empty column.
            val = val == null ? "" : val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            String stg = START_COL + name + CLOSING_WITH_TICK + val + END_COL;
            mbufferos.write(stg.getBytes());
        }

    }
}
