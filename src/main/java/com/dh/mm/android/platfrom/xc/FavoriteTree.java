/*
 * Shows a department, device and channel tree built from the CMS client's department data, and
 * lets the user mark channels as favorites stored in the SQLite database favorite.db under the
 * current server ip and user id. onCreate loads the saved favorites into favoriteList.
 * getChannelByDepart then fills devicesList with every node and deportmentsList with the rows
 * shown at first. Row clicks expand or collapse devices by inserting or removing entries in
 * deportmentsList, and toggle channel picks in tempList. The right title button writes the picks
 * and returns the favorite map, while removing a saved favorite deletes it at once after a
 * confirmation dialog.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.NetEventListener;
import com.dh.mm.android.utilty.DeviceStatus;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 设备树形列表，可将通道加入或移出收藏夹
 */
public class FavoriteTree extends Activity implements NetEventListener{

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog for the remove-favorite
     * confirmation.
     */
    private static final int CANCEL = 111;

    /**
     * Rows currently displayed, in display order; the adapter reads this list directly, and
     * expanding or collapsing a device inserts or removes entries.
     */
    protected ArrayList<ListElement> deportmentsList = new ArrayList<ListElement>();

    /**
     * Every department, device and channel node, in depth-first build order; searched when
     * expanding a device or naming a picked channel.
     */
    private ArrayList<ListElement> devicesList = new ArrayList<ListElement>();

    /**
     * Favorite channels keyed by channel id, with the stored channel name as value; seeded from
     * the database, extended on confirm and returned as the "favList" extra.
     */
    private HashMap<String, String> favoriteList = new HashMap<String, String>();

    /**
     * Channels picked in this session but not yet written; each entry carries a "device - channel"
     * title.
     */
    private ArrayList<ListElement> tempList = new ArrayList<ListElement>();

    private ListView mTreeList;

    private long mUserId;

    /**
     * Ids already added while building the tree, so a node reached twice is only added once; the
     * stored value is always 1.
     */
    private HashMap<String, Integer> tempMap = new HashMap<String, Integer>();

    private TreeViewAdapter treeViewAdapter = null;

    private SQLiteDatabase db;

    /**
     * Created with the activity on the UI thread; network callbacks post their UI work through it.
     */
    private Handler mHandler = new Handler();

    private String mIp;
    
    /**
     * Set together with tempView just before showDialog(CANCEL), so the dialog's confirm button
     * knows which channel and which mark view to clear.
     */
    private String deleteId;
    
    private View tempView;

    /**
     * Registers for CMS and DMS network events before building the tree, so disconnects and status
     * changes reach this screen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listtree);

        getWindow().setBackgroundDrawable(null);

        mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();

        mIp = DHClientManager.getCMSClientSingleInstance().getIp();
        DHClientManager.getCMSClientSingleInstance().setNetEventListener(this);
        DHClientManager.getDMSClientSingleInstance().setNetEventListener(this);
        db = openOrCreateDatabase("favorite.db", Context.MODE_PRIVATE, null);
        // The user id is concatenated into the SQL while the ip is bound; column 1 is channelId
        // and column 3 is channelName.
        Cursor cursor = db.rawQuery(
                "select deviceId,channelId,channelNum,channelName from favorite where userId= " + mUserId
                        + " and ip= ?", new String[] { String.valueOf(mIp) });
        while (cursor.moveToNext()) {
            // A channel id stored twice keeps only the last name read.
            favoriteList.put(cursor.getString(1), cursor.getString(3));
        }
        cursor.close();
        getViewElement();

    }

    private void getViewElement() {
        mTreeList = (ListView) findViewById(R.id.listTree);
        // Reads the user id again; insert and delete both scope their rows by this value.
        mUserId = DHClientManager.getCMSClientSingleInstance().getUserId();
        Button title_left = ((Button) findViewById(R.id.title_left));
        title_left.setVisibility(View.GONE);
        TextView titleCenter = (TextView) findViewById(R.id.title_center);
        titleCenter.setText(R.string.favorite);
        Button titleRight = (Button) findViewById(R.id.title_right);
        titleRight.setText(R.string.ok);
        titleRight.setVisibility(View.VISIBLE);
        titleRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int len = tempList.size();
                for (int i = 0; i < len; i++) {
                    ListElement l = tempList.get(i);
                    // deviceId receives the channel's parent id, and channelName receives the
                    // combined "device - channel" title built at pick time.
                    db.execSQL(
                            "insert into favorite(ip,userId,deviceId,channelId,channelNum,channelName) values(?,?,?,?,?,?)",
                            new Object[] { mIp, mUserId, l.getParent(), l.getId(), l.getNum(), l.getOutlineTitle() });
                    favoriteList.put(l.getId(), l.getOutlineTitle());
                }
                Intent data = new Intent();
                // HashMap is Serializable, so the whole map travels in the result intent.
                data.putExtra("favList", favoriteList);
                setResult(RESULT_OK, data);
                FavoriteTree.this.finish();
            }
        });
        // Without department data the screen detaches both listeners and finishes with result code
        // 1; finish() does not return, so the adapter below is still set up on an empty list.
        DHCFLGetFileResponse.Department rootD = DHClientManager.getCMSClientSingleInstance().getMDepartments();
        if (rootD == null) {
            DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
            DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
            setResult(1, null);
            this.finish();
        } else {
            getChannelByDepart(rootD);
        }

        // The adapter shares deportmentsList, so every change to it must be followed by
        // notifyDataSetChanged.
        treeViewAdapter = new TreeViewAdapter(FavoriteTree.this, R.layout.changel_item, deportmentsList);

        mTreeList.setAdapter(treeViewAdapter);
        mTreeList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 判断是否是葉子节点。
                boolean isChannel = !deportmentsList.get(position).isMhasChild()
                        && deportmentsList.get(position).isMhasParent() ? true : false;
                // 是葉子节点
                if (isChannel) {
                    // The row's fourth child is used as the selection mark; INVISIBLE means the
                    // channel is neither saved nor picked in this session.
                    RelativeLayout r = (RelativeLayout) view;
                    // 通道没有被操作过
                    if (r.getChildAt(3).getVisibility() == View.INVISIBLE) {
                        ListElement l = null;
                        // Scans devicesList backwards for the channel's device and builds a
                        // level-3 copy titled, for example, "NVR1 - Cam 2"; index 0 is not
                        // visited.
                        for (int i = devicesList.size() - 1; i > 0; i--) {
                            ListElement deviceElement = devicesList.get(i);
                            ListElement le = deportmentsList.get(position);
                            if (deviceElement.getId() == le.getParent()) {
                                l = new ListElement(le.getId(), le.getNum(), (deviceElement.getOutlineTitle() + " - "
                                        + le.getOutlineTitle()), true, false, le.getParent(),
                                        3, false, 1);
                                // The show flag makes getView keep the mark visible when the row
                                // is redrawn.
                                le.setShow(true);
                                break;
                            }
                        }
                        tempList.add(l);
                        r.getChildAt(3).setVisibility(View.VISIBLE);
                        view.invalidate();
                        return;
                    } else { // 通道已经被操作过了
                        // A marked channel that is not yet saved is simply unpicked: its tempList
                        // entry is removed by id and the mark and show flag are cleared.
                        String channelId = deportmentsList.get(position).getId();
                        if (!favoriteList.containsKey(channelId)) {
                            int len = tempList.size();
                            for (int i = 0; i < len; i++) {
                                if (tempList.get(i)
                                        .getId()
                                        .equals(deportmentsList.get(position)
                                                .getId())) {
                                    tempList.remove(i);
                                    break;
                                }
                            }
                            r.getChildAt(3).setVisibility(View.INVISIBLE);
                            deportmentsList.get(position).setShow(false);
                            return;
                        } else { // 已经在收藏列表，提示取消收藏
                            // A saved favorite is only removed through the dialog, which reads
                            // deleteId and tempView when confirmed.
                            deleteId = channelId;
                            tempView = r.getChildAt(3);
                            showDialog(CANCEL);
                            return;
                        }
                    }
                } else { // 设备节点，不是葉子节点
                    // Collapsing removes the run of following rows with a deeper level and stops
                    // at the first row at the same or a shallower level; a device at level 1 loses
                    // its level-2 channels and stops at the next level-0 department.
                    if (deportmentsList.get(position).isExpanded()) { // 是扩展状态
                        deportmentsList.get(position)
                                .setExpanded(!deportmentsList.get(position).isExpanded()); // 设置不扩展
                        ListElement deviceElement = deportmentsList.get(position);
                        ArrayList<ListElement> temp = new ArrayList<ListElement>();
                        int i = position + 1;
                        while (i < deportmentsList.size()) {
                            if (deviceElement.getLevel() < deportmentsList.get(i).getLevel()) {
                                temp.add(deportmentsList.get(i));
                            } else {
                                break;
                            }
                            i++;
                        }
                        deportmentsList.removeAll(temp);
                        treeViewAdapter.notifyDataSetChanged();
                        return;
                    } else { // 不是是扩展状态
                        // Only rows whose online value is 1 expand; other rows ignore the click.
                        // Departments are built with 1, so they always expand.
                        if (deportmentsList.get(position).getIsOnline() == 1) {
                            deportmentsList.get(position).setExpanded(!deportmentsList.get(position).isExpanded());
                        } else {
                            return;
                        }
                    }
                    int level = deportmentsList.get(position).getLevel() + 1;
                    // 逆序遍历，每个子节点都插入到当前节点之后
                    for (int i = devicesList.size() - 1; i > 0; i--) {
                        ListElement d = devicesList.get(i);
                        String p = d.getParent();
                        String pId = deportmentsList.get(position).getId();
                        if (p != null && p.equals(pId)) {
                            d.setLevel(level);
                            d.setExpanded(false);
                            deportmentsList.add(position + 1, d);
                        }
                    }
                    treeViewAdapter.notifyDataSetChanged();
                }
            }
        });
        }

    /**
     * Builds the tree depth-first. Level starts at 0 on every call, so departments sit at level 0,
     * devices at 1 and channels at 2 at any nesting depth.
     */
    private void getChannelByDepart(DHCFLGetFileResponse.Department rootD) {
        ListElement deparment;
        Stack<DHCFLGetFileResponse.Device> devices = rootD.getDevice();
        int len = devices.size();
        int level = 0;
        // A department gets a row only if it holds at least one device. It is added to both lists,
        // so every such department is shown from the start with a null parent.
        if (len > 0 && !tempMap.containsKey(rootD.getId())) {
            deparment = new ListElement(rootD.getId(), null, rootD.getName(), false, true, null, level, false,
                    1);
            deportmentsList.add(deparment);
            devicesList.add(deparment);
            tempMap.put(rootD.getId(), 1);
        }
        for (int i = 0; i < len; i++) {
            DHCFLGetFileResponse.Device d = devices.get(i);
            Stack<DHCFLGetFileResponse.Channel> channels = d.getChannel();
            DHCFLGetFileResponse.Channel channel;
            int clen = channels.size();
            boolean hasChannel = clen > 0 ? true : false;
            int j;
            // 获取设备在线类型
            int s = 2;
            synchronized (DeviceStatus.getInstance().devicesStatus) {
                for (Iterator<Map.Entry<String, Integer>> it = DeviceStatus.getInstance().devicesStatus.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, Integer> entry = it.next();

                    if (entry.getKey().equals(d.getId())) {
                        if (s != entry.getValue()) {
                            s = entry.getValue();
                        }
                    }
                }
            }
            // Devices go only into devicesList and appear once their department is expanded; a
            // device whose channel count is 0 is left out.
            if (!tempMap.containsKey(d.getId()) && d.getChannelCount() != 0) {
                deparment = new ListElement(d.getId(), null, d.getTitle(), true, hasChannel, rootD.getId(),
                        level + 1, false, s);
                devicesList.add(deparment);
                tempMap.put(d.getId(), 1);
            }
            // Channels are still visited when their device was already added; each one is skipped
            // by id if seen before.
            for (j = 0; j < clen; j++) {
                channel = channels.get(j);
                if (tempMap.containsKey(channel.getId())) {
                    continue;
                }
                deparment = new ListElement(channel.getId(), channel.getNum(), channel.getTitle(), true, false,
                        d.getId(), level + 2, false, 1);
                devicesList.add(deparment);
                tempMap.put(channel.getId(), 1);
            }

        }
        // Sub-departments are built after this department's devices, keeping devicesList in
        // depth-first order.
        Stack<DHCFLGetFileResponse.Department> otherDs = rootD.getDepartment();
        if (otherDs.size() > 0) {
            int j = 0;
            int oLen = otherDs.size();
            while (j < oLen) {
                getChannelByDepart(otherDs.get(j));
                j++;
            }
        }
    }

    /**
     * showDialog caches the dialog per id, but deleteId and tempView are read at click time, so
     * each showing acts on the latest channel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == CANCEL) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.cancel_favorite).setTitle(R.string.dahua).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removal is written immediately and does not wait for the OK button;
                            // the row is matched by channel, user and ip.
                            db.delete("favorite", "channelId=? and userId=? and ip=?",
                                    new String[] { deleteId, String.valueOf(mUserId), mIp });
                            favoriteList.remove(deleteId);
                            tempView.setVisibility(View.INVISIBLE);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Closes the database opened in onCreate.
        if (db != null && db.isOpen()) {
            db.close();
        }
        super.onDestroy();
    }

    /**
     * Rows come from deportmentsList, and getItem returns the position rather than the element.
     */
    public class TreeViewAdapter extends ArrayAdapter<Object> {

        private LayoutInflater mInflater;

        private int mIconCollapse;

        private int mIconExpand;

        public TreeViewAdapter(Context context, int textViewResourceId, List objects) {
            super(context, textViewResourceId, objects);
            mIconCollapse = R.drawable.micon;
            mIconExpand = R.drawable.icon_choose;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return deportmentsList.size();
        }

        public Object getItem(int position) {

            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            ImageView Expandicon; // 展开折叠的图标

            ImageView deviceIcon; // 设备在线状态状态图标

            TextView textTitle;

            ImageView chooseIcon;// 选中图标
        }

        /**
         * Inflates a fresh row on every call and ignores convertView, so no mark or icon state
         * carries over between rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View tempView = null;

            convertView = mInflater.inflate(R.layout.changel_item, null);
            ViewHolder holder = new ViewHolder();

            holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
            holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
            holder.textTitle = (TextView) convertView.findViewById(R.id.changel_item_desc);
            holder.chooseIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
            convertView.setTag(holder);
            ListElement l = deportmentsList.get(position);
            int level = l.getLevel();
            // Indents 35 pixels per level, so a channel at level 2 starts 70 pixels in.
            holder.Expandicon.setPadding(35 * level, holder.Expandicon.getPaddingTop(), 0,
                    holder.Expandicon.getPaddingBottom());
            holder.textTitle.setText(deportmentsList.get(position).getOutlineTitle());
            // Rows without a parent are departments, rows with children are devices, and the rest
            // are channels.
            if (!l.isMhasParent()) {
                holder.deviceIcon.setBackgroundResource(R.drawable.dss_department);
                if (!l.isExpanded()) {
                    holder.Expandicon.setImageResource(mIconCollapse);
                } else {
                    holder.Expandicon.setImageResource(mIconExpand);
                }
            } else if (l.isMhasChild()) { // 设置设备图标
                holder.deviceIcon.setBackgroundResource(R.drawable.dss_main_normal);
                // A device whose online value is not 1 gets the down icon and keeps the layout's
                // default expand icon.
                if (l.getIsOnline() != 1) {
                    holder.deviceIcon.setBackgroundResource(R.drawable.dss_main_down);
                } else {
                    if (!l.isExpanded()) {
                        holder.Expandicon.setImageResource(mIconCollapse);
                    } else {
                        holder.Expandicon.setImageResource(mIconExpand);
                    }
                }
            } else {
                // A channel shows its mark if it is already saved or was picked in this session.
                if (favoriteList.containsKey(l.getId())) {
                    holder.chooseIcon.setVisibility(View.VISIBLE);
                }
                if (l.isShow()) {
                    holder.chooseIcon.setVisibility(View.VISIBLE);
                }
                holder.Expandicon.setVisibility(View.INVISIBLE);
                holder.deviceIcon.setImageResource(R.drawable.dss_channel);
            }
            tempView = convertView;
            return tempView;
        }

    }

    @Override
    public int disconnect() {
        if (!this.isFinishing()) {
            this.mHandler.post(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(FavoriteTree.this).setMessage(R.string.breakout)
                            .setTitle(R.string.dahua).setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    DHClientManager.getDMSClientSingleInstance().setNetEventListener(null);
                                    DHClientManager.getCMSClientSingleInstance().setNetEventListener(null);
                                    setResult(1, null);
                                    FavoriteTree.this.finish();
                                }
                            }).show();
                }
            });
        }
        return 0;
    }

    /**
     * Reconnects need no action on this screen.
     */
    public int reconnect() {
        return 0;
    }

    /**
     * Back returns RESULT_CANCELED, so picks still in tempList are never written.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(RESULT_CANCELED, null);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Updates only the first displayed row whose id matches, and only when the state differs. A
     * collapsed device's children are not in deportmentsList and are skipped; the refresh is
     * posted to the UI thread.
     */
    public void deviceStatusChange(String deviceID, int deviceStatus) {
        boolean refersh = false;
        int len = deportmentsList.size();
        for (int i = 0; i < len; i++) {
            if (deportmentsList.get(i).getId().equals(deviceID)
                    && deviceStatus != deportmentsList.get(i).getIsOnline()) {
                deportmentsList.get(i).setIsOnline(deviceStatus);
                refersh = true;
                break;
            }
        }
        if (refersh) {
            this.mHandler.post(new Runnable() {
                public void run() {
                    treeViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * GPS updates are not used on this screen.
     */
    public void deviceGPS(String deviceId, long gpsX, long gpsY) {
    }

    /**
     * Picture data is not used on this screen.
     */
    public void pictureData(String deviceId, int errorCode, ByteBuffer byteBuffer) {
    }
}
