/*
 * Shows the favourite channels kept in a local SQLite table, limited to the current user ID and
 * server IP from the CMS client. Rows are read into a channel-ID-to-name map, copied into the list
 * the adapter displays, and reloaded from the table after FavoriteTree returns. Tapping an item
 * asks for confirmation and then deletes the row and the list entry together. The activity
 * registers as net-event listener of both clients; a disconnect shows a dialog that detaches it
 * and finishes with RESULT_CANCELED.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 收藏夹
 */

public class FavoriteList extends Activity implements NetEventListener
{
    private ListView favoriteList;

    private SQLiteDatabase db;

    private long mUserId;

    private String mIp;

    /**
     * A favourite is identified by channelId within one ip and userId; IF NOT EXISTS lets this run
     * on every onCreate without harm.
     */
    static final String sql = "CREATE TABLE IF NOT EXISTS favorite" + "(id INTEGER PRIMARY KEY autoincrement,"
            + "ip VARCHAR,userId INTEGER,deviceId VARCHAR,channelId VARCHAR," + "channelNum VARCHAR,channelName VARCHAR)";

    /**
     * Keyed by channelId, so duplicate rows for one channel collapse to a single entry holding the
     * last name read; HashMap order, not table order, decides list order.
     */
    private HashMap<String, String> favorite = new HashMap<String, String>();

    /**
     * The adapter keeps this same list, so it is only changed in place (clear, add, remove) and
     * followed by notifyDataSetChanged; each map holds "id" for the channel and "name" for
     * display.
     */
    List<Map<String, Object>> devData = new ArrayList<Map<String, Object>>();

    /**
     * Request code for FavoriteTree; onActivityResult decides by resultCode only and does not
     * check it.
     */
    private final static int FAVCODE = 1003;

    private SimpleAdapter mAdapter;

    /**
     * Created with the activity, so posted runnables run on its thread; the click and disconnect
     * paths show their dialogs through it.
     */
    private Handler mHandler = new Handler();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_manager);
        // Both clients are pointed at this screen before the user ID and IP are read, so their net
        // events reach disconnect().
        DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
        DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
        mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
        mIp = DHClientManager.getCMSClientSingleInstance().getIp();
        // Private database file kept open for the activity's life and closed in onDestroy.
        db = openOrCreateDatabase("favorite.db", MODE_PRIVATE, null);
        db.execSQL(sql);
        Cursor cursor = db.rawQuery("select channelId,channelName from favorite where userId= ? and ip= ?",
                new String[] { String.valueOf(mUserId), String.valueOf(mIp) });
        while (cursor.moveToNext())
        {
            favorite.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        favoriteList = (ListView) findViewById(R.id.device_manager);
        // Each map entry becomes one row map; position in devData is the list position used by the
        // click handler.
        Iterator<Map.Entry<String, String>> devIt = favorite.entrySet().iterator();
        while (devIt.hasNext())
        {
            Map.Entry<String, String> entry = devIt.next();
            Map<String, Object> devMap = new HashMap<String, Object>();
            devData.add(devMap);
            devMap.put("id", entry.getKey());
            devMap.put("name", entry.getValue());
        }
        // Only "name" is bound to a view; "id" stays in the row map for the click handler to read.
        mAdapter = new SimpleAdapter(this, devData, R.layout.device_item, new String[] { "name" }, new int[] { R.id.device_item_desc });
        favoriteList.setAdapter(mAdapter);
        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter's item at a position is the row map from devData at that index.
                Map<String, Object> map = (Map<String, Object>) ((Adapter) parent.getAdapter()).getItem(position);
                final String itemId = (String) map.get("id");
                // The tapped position is captured so the confirm button removes that same index
                // from devData.
                final int p = position;
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new AlertDialog.Builder(FavoriteList.this).setMessage(R.string.cancel_favorite).setTitle(R.string.dahua).setCancelable(false)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // The row is deleted from the table first and then the
                                        // entry is removed from the list, keeping screen and table
                                        // in step without a reload.
                                        db.delete("favorite", "channelId=? and userId=? and ip=?", new String[] { itemId, String.valueOf(mUserId), mIp });
                                        devData.remove(p);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                }).show();
                    }
                });
            }
        });

        // Title bar: left button hidden, centre shows the favourite title, right button becomes
        // the edit action.
        Button left = (Button) findViewById(R.id.title_left);
        left.setVisibility(View.GONE);
        TextView tv = (TextView) findViewById(R.id.title_center);
        tv.setText(R.string.favorite);
        Button btn = (Button) findViewById(R.id.title_right);
        btn.setText(R.string.edit);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent();
                // Extra read by FavoriteTree; this screen gives it no meaning.
                i.putExtra("title_right", "ok");
                i.setClass(FavoriteList.this, FavoriteTree.class);
                startActivityForResult(i, FAVCODE);
            }
        });
    }

    /**
     * 获取FavoriteTree传过来的值
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 1 makes this screen finish too and report RESULT_CANCELED to its own caller;
        // any other code takes back the listener slot of both clients so net events reach this
        // screen again.
        if(resultCode == 1)
        {
            setResult(RESULT_CANCELED, null);
            finish();
        }
        else
        {
            DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
            DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
        }
        
        // The table is read again also after Back from the tree: a favourite removed there is
        // already gone from it.
        if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
        {
            // Same load as in onCreate; devData is cleared in place instead of replaced so the
            // adapter keeps its list. RESULT_OK is -1 and RESULT_CANCELED 0, so code 1 skips this
            // reload.
            favorite.clear();
            Cursor cursor = db.rawQuery("select channelId,channelName from favorite where userId= ? and ip= ?",
                    new String[] { String.valueOf(mUserId), String.valueOf(mIp) });
            while (cursor.moveToNext())
            {
                favorite.put(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
            devData.clear();
            Iterator<Map.Entry<String, String>> devIt = favorite.entrySet().iterator();
            while (devIt.hasNext())
            {
                Map.Entry<String, String> entry = devIt.next();
                Map<String, Object> devMap = new HashMap<String, Object>();
                devData.add(devMap);
                devMap.put("id", entry.getKey());
                devMap.put("name", entry.getValue());
            }
            mAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        // Closes the database opened in onCreate; the delete in the click dialog relies on it
        // staying open until here.
        db.close();
        super.onDestroy();
    }

    /**
     * 连接断开
     */
    @Override
    public int disconnect()
    {
        // No dialog is posted once the activity is finishing, since it would have no window to
        // show in.
        if (!this.isFinishing())
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(FavoriteList.this).setMessage(R.string.breakout).setTitle(R.string.dahua).setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Listeners are cleared before finishing so neither client
                                    // calls back into a closed screen.
                                    DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
                                    DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
                                    // RESULT_CANCELED tells the caller the connection was lost, as
                                    // opposed to RESULT_OK from the Back key.
                                    FavoriteList.this.setResult(RESULT_CANCELED, null);
                                    FavoriteList.this.finish();
                                }
                            }).show();
                }
            });
        }
        return 0;
    }

    @Override
    public int reconnect()
    {
        // Reconnects, device status, pictures and GPS are ignored by this screen.
        return 0;
    }

    @Override
    public void deviceStatusChange(String deviceId, int status)
    {
    }

    @Override
    public void pictureData(String deviceId, int dataSize, ByteBuffer data)
    {
    }

    @Override
    public void deviceGPS(String deviceId, long longitude, long latitude)
    {
    }

    /**
     * Back键返回
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back sets RESULT_OK and then lets default handling close the screen, so the caller sees
        // OK on Back and CANCELED on disconnect.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            setResult(RESULT_OK, null);
        }
        return super.onKeyDown(keyCode, event);
    }
}
