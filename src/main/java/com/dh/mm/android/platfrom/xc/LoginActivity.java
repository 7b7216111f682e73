/*
 * Login screen that checks the server address, port and user name, stores them in preferences,
 * then logs in on a worker thread and builds one organization tree from all of the user's groups
 * before opening MainActivity. The worker fetches each group's tree, keeps the first as the root
 * and merges later ones into it, using tempMap to skip ids already present. One reused dialog
 * shows a spinner during login and a per-group progress bar that onGetOrganizationProgress updates
 * through mHandler. Its button cancels fetching, and failure codes become string resources shown
 * in an alert.
 */
package com.dh.mm.android.platfrom.xc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dh.mm.android.client.DHClientManager;
import com.dh.mm.android.client.IGetOrganizationListener;
import com.dh.mm.android.utilty.gps.GPSErrorCorrect;

import dh.android.protocol.dssprotocol.DHCFLGetFileResponse;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Channel;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Department;
import dh.android.protocol.dssprotocol.DHCFLGetFileResponse.Device;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity implements IGetOrganizationListener{

	/**
	 * Merged organization tree, written by the worker: reset at each run, set from the first
	 * group, then extended by getChannelByDepart.
	 */
	private DHCFLGetFileResponse.Department mDepartment;
	/**
	 * Current login worker; doLogin starts a new one only while this is null, and it is cleared on
	 * success, after the error alert, or on code 1102.
	 */
	private Thread mThread;

	private ProgressDialog mProgressDialog = null;
	private Handler mHandler = new Handler();
	/**
	 * String resource id for the failure alert; 0 means none chosen yet, so the worker falls
	 * through to its switch on nRet.
	 */
	private int errorCode = 0;
	private static final int BACK = 111;

	private EditText login_ip;
	private EditText login_port;
	private EditText login_name;
	private EditText login_password;
	private Button login_button;
	/**
	 * Set of department, device and channel ids already in mDepartment; only keys are read, values
	 * are always 1.
	 */
	private HashMap<String, Integer> tempMap = new HashMap<String, Integer>();

	private SharedPreferences sharedPreferences;

	/**
	 * Blocks a second login while one runs; cleared by doLogin and restored by the cancel button
	 * or when the worker dismisses the dialog.
	 */
	private boolean mCanClick = true;

	/**
	 * Set by each step, so after the group loop it reflects the last getOrganization call.
	 */
	private boolean isLoginSuccess = true;
	/**
	 * Id of the running worker; each worker compares it with its own copy before touching the UI.
	 */
	private Long threadId;

	private Dialog mDialog;

	private ProgressBar progressBar;
	private ProgressBar progressSpinner;
	private Button progressButton;
	private View view;

	private boolean isCancel = false;
	
	private int groupCount;

	static {
		// Loads the native library when the class is loaded, before any instance exists.
		System.loadLibrary("SimplePlayer");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		// Private preferences holding the last ip, port and username.
		sharedPreferences = getSharedPreferences("user", MODE_PRIVATE);

		initViewElement();
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated once and reused as the dialog's content for every attempt.
		view = inflater.inflate(R.layout.progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressSpinner = (ProgressBar) view.findViewById(R.id.progressBar2);
		progressBar.setVisibility(View.GONE);
		
		progressButton = (Button) view.findViewById(R.id.progressBtn);
		progressButton.setVisibility(View.GONE);
		
		// Re-enables login, asks the client to stop the organization fetch and closes the dialog
		// if shown.
		progressButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mCanClick = true;
				DHClientManager.getCMSClientSingleInstance().cancelGetOrganization();
				if (mDialog != null && mDialog.isShowing()) {
					isCancel = true;
					mDialog.dismiss();
				}
			}
		});
		

		DHClientManager.init(getPackageName());
		if (Locale.getDefault().getLanguage().equals("zh")) {
			login_button.setBackgroundResource(R.drawable.login_button);
		} else {
			login_button.setBackgroundResource(R.drawable.login_button_en);
		}

		login_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is validated first; the views are reset to spinner mode because a previous
				// attempt may have left the bar and button visible.
				if (loginCheck()) {
					if (mCanClick) {
						progressSpinner.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						progressButton.setVisibility(View.GONE);
						
						doLogin();
					}
				}
			}

		});
		
		// Offset data is read from the classpath; if absent only a toast is shown and login still
		// works.
		InputStream is = getClass().getResourceAsStream("/assets/City.dat");
		if (is == null) {
			Toast.makeText(LoginActivity.this, getString(R.string.gps_file_error), Toast.LENGTH_SHORT).show();
		} else {
			GPSErrorCorrect.instance().openOffsetFile(is);
		}
	}

	private void doLogin() {
		mCanClick = false;
		isCancel = false;
		
		// Registered before fetching so progress callbacks reach this activity.
		DHClientManager.getCMSClientSingleInstance().setGetOrganizationListener(this);
		
		// Built once, not cancelable, around the shared progress view; later attempts just retitle
		// and show it.
		if (mDialog == null) {
			mDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.waitting))
					.setView(view)
					.setCancelable(false).show();
		} else {
			mDialog.setTitle(getString(R.string.waitting));
			mDialog.show();
		}

		errorCode = 0;

		if (mThread == null) {
			mThread = new Thread() {
				public void run() {
					// A retry starts from an empty tree and id set.
					if (mDepartment != null)
						mDepartment = null;
					tempMap.clear();
					threadId = mThread.getId();
					long mId = threadId.longValue();
					String ip = login_ip.getText().toString();
					int port = Integer.parseInt(login_port.getText().toString());
					String username = login_name.getText().toString();
					String password = login_password.getText().toString();

					// Address, port text and user name are saved, and any stored password is
					// removed; commit writes synchronously on this worker.
					Editor editor = sharedPreferences.edit();
					editor.putString("ip", ip);
					editor.putString("port", login_port.getText().toString());
					editor.putString("username", username);
					editor.remove("password");
					editor.commit();

					int nRet = DHClientManager.getCMSClientSingleInstance()
							.login(ip, port, username, password, 15000);

					// A nonzero return is a failure code, mapped to a message further down.
					if (nRet != 0) {
						isLoginSuccess = false;
					} else {
						Vector<Integer> userGroup = new Vector<Integer>();
						nRet = DHClientManager.getCMSClientSingleInstance()
								.getUserGroup(userGroup);

						if (nRet != 0) {
							// Set here so the code switch below is skipped for this case.
							errorCode = R.string.LOGIC_USER_NOT_LOGIN;
							isLoginSuccess = false;
						} else {
							groupCount = userGroup.size();
							// One-based counter copied into a final for the posted title, e.g.
							// with 3 groups the titles read 1/3, 2/3, 3/3, each resetting the bar
							// to 0.
							int index = 1;
							for (Integer groupID : userGroup) {
								final int i = index;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mDialog.setTitle("用户组获取进度:  " + i + "/" + groupCount);
										progressSpinner.setVisibility(View.GONE);
										progressBar.setVisibility(View.VISIBLE);
										progressBar.setProgress(0);
										progressButton.setVisibility(View.VISIBLE);
									}
								});
								index++;
								Log.d("b", "groupID:" + groupID);
								final DHCFLGetFileResponse.Organization[] org = new DHCFLGetFileResponse.Organization[1];
								nRet = DHClientManager.getCMSClientSingleInstance()
										.getOrganization(groupID, org);
								
								// Code 1102 ends the worker at once: it logs out with -1, clears
								// mThread and returns without an alert or dismissing the dialog.
								if (nRet == 1102) {
									DHClientManager.getCMSClientSingleInstance().logout(-1);
									mThread = null;
									return;
								}
								
								if (nRet != 0) {
									isLoginSuccess = false;
								} else {
									// The first group's tree becomes the root and its ids are
									// recorded; later trees are merged under it.
									if (mDepartment == null) {
										mDepartment = org[0].getDepartment();
										InitMap(mDepartment);
									} else {
										getChannelByDepart(mDepartment, org[0].getDepartment());
									}

									isLoginSuccess = true;
								}
							}

							if (mDepartment != null) {
								mDepartment.removeUselessProperty();
							}
							// The merged tree, which may be null, is handed to the client manager
							// before the success check.
							DHClientManager.getCMSClientSingleInstance()
									.setMDepartments(mDepartment);

							// Only the current worker with a successful last step opens
							// MainActivity, then requests the grant.
							if (threadId == mId && isLoginSuccess) {
								Intent i = new Intent();
								i.setClass(LoginActivity.this, MainActivity.class);
								startActivity(i);
								mThread = null;
								
								DHClientManager.getCMSClientSingleInstance().getGrant();
							}
						}
					}

					if (!isLoginSuccess) {
						DHClientManager.getCMSClientSingleInstance().logout();
						if (errorCode == 0) {
							// Maps the last call's code to a message, e.g. 424 gives
							// login_PASSWORD_INVALID; any unlisted code gives login_WAIT_TIMEOUT.
							switch (nRet) {
							case 1001:
								errorCode = R.string.login_CONNECT_TIMEOUT;
								break;
							case 530:
								errorCode = R.string.login_DATABASE_ACCESS_FAILED;
								break;
							case 531:
								errorCode = R.string.login_DATABASE_NO_RECORD;
								break;
							case 424:
								errorCode = R.string.login_PASSWORD_INVALID;
								break;
							case 426:
								errorCode = R.string.login_USER_LOCKED;
								break;
							case 1002:
								errorCode = R.string.login_WAIT_TIMEOUT;
								break;
							case 427:
								errorCode = R.string.SESSION_EXIST;
								break;
							case 1101:
								errorCode = R.string.LOGIC_USER_NOT_LOGIN;
								break;
							default:
								errorCode = R.string.login_WAIT_TIMEOUT;
								break;
							}
						}

						if (threadId == mId) {
							// The alert must be built on the main thread, so it is posted; mThread
							// is cleared there.
							mHandler.post(new Runnable() {
								public void run() {
									new AlertDialog.Builder(LoginActivity.this)
											.setMessage(errorCode)
											.setPositiveButton(R.string.confirm,
													null).show();
									mThread = null;
								}
							});
						}
					}

					// Dismissing here re-enables the login button; if the cancel button already
					// closed the dialog, it reset mCanClick itself.
					if (threadId == mId && mDialog.isShowing()) {
						mDialog.dismiss();
						mCanClick = true;
					}
				}
			};

			mThread.start();
		}
	}

	/**
	 * Depth first, records the department's id, each device and channel id, then recurses into
	 * sub-departments; it does not change the tree.
	 */
	private void InitMap(Department rootD) {
		tempMap.put(rootD.getId(), 1);
		
		Stack<Device> devices = rootD.getDevice();
		int len = devices.size();
		for (int i = 0; i < len; i++) {
			Device device = devices.get(i);
			tempMap.put(device.getId(), 1);
			Stack<Channel> channels = device.getChannel();
			int clen = channels.size();
			for (int j = 0; j < clen; j++) {
				Channel channel = channels.get(j);
				tempMap.put(channel.getId(), 1);
			}
		}

		Stack<Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				InitMap(otherDs.get(j));
			}
		}
	}

	/**
	 * Needs mDepartment non-null; checks the root, then searches descendants, returning null and
	 * logging the root id when not found.
	 */
	private Department getDepartmentById(String id) {
		Department d = mDepartment.getId().equals(id) ? mDepartment : getDepartmentFor(
				mDepartment, id);
		if (d == null)
			Log.d("aa", "id: " + mDepartment.getId());
		return d;
	}

	/**
	 * Depth-first search of children: a matching child wins, otherwise children with
	 * sub-departments are searched in order; the first match is returned, else null.
	 */
	private Department getDepartmentFor(Department department, String id) {
		Department d = null;
		Stack<Department> otherDs = department.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			for (int j = 0; j < oLen; j++) {
				if (otherDs.get(j).getId().equals(id)) {
					d = otherDs.get(j);
					break;
				} else {
					if (!otherDs.get(j).getDepartment().empty()) {
						d = getDepartmentFor(otherDs.get(j), id);
						if (d != null)
							break;
					}
				}
			}
		}

		return d;
	}

	/**
	 * Merges rootD from another group's tree into parent, its counterpart's parent in mDepartment.
	 * Example: merged root R has device D1 with channel C1; the new R has D1 with C1, C2 and
	 * device D2; D2 is appended to R and C2 to R's D1.
	 */
	private void getChannelByDepart(Department parent, Department rootD) {
		Stack<Device> devices = rootD.getDevice();
		int len = devices.size();
		// A known department without devices goes straight to its children.
		if (len > 0 || !tempMap.containsKey(rootD.getId())) {
			// An unknown department is attached whole under parent and its ids recorded, so its
			// children need no further merging.
			if (!tempMap.containsKey(rootD.getId())) {
				parent.getDepartment().add(rootD);
				InitMap(rootD);
				return;
			} else {
				for (int i = 0; i < len; i++) {
					Device device = devices.get(i);
					Stack<Channel> channels = device.getChannel();
					int clen = channels.size();
					Department temp = getDepartmentById(rootD.getId());
					if (!tempMap.containsKey(device.getId())) {
						temp.getDevice().add(device);
						tempMap.put(device.getId(), 1);
					} else {
						for (int j = 0; j < clen; j++) {
							Channel channel = channels.get(j);
							// Missing channels are added to the device with the same id in the
							// merged department and then recorded.
							if (!tempMap.containsKey(channel.getId())) {

								Stack<Device> tempDevices = temp.getDevice();
								for (int k = 0; k < tempDevices.size(); k++) {
									if (tempDevices.get(k).getId().equals(device.getId())) {
										tempDevices
												.get(k)
												.getChannel()
												.add(channel);
									}
								}
								tempMap.put(channel.getId(), 1);
							}
						}
					}
				}
			}
		}

		Stack<Department> otherDs = rootD.getDepartment();
		if (otherDs.size() > 0) {
			int oLen = otherDs.size();
			// Looked up once; each child is merged with this counterpart as its parent.
			Department merged = getDepartmentById(rootD.getId());
			for (int j = 0; j < oLen; j++) {
				getChannelByDepart(merged, otherDs.get(j));
			}
		}
	}

	/**
	 * 初始化各个控件参数
	 */
	private void initViewElement() {
		login_ip = (EditText) findViewById(R.id.edit_ip);
		login_port = (EditText) findViewById(R.id.edit_port);
		login_name = (EditText) findViewById(R.id.username_edit);
		login_password = (EditText) findViewById(R.id.password_edit);
		login_button = (Button) findViewById(R.id.signin_button);

		// Fields are prefilled from preferences, empty when absent; the password is never
		// restored.
		login_ip.setText(sharedPreferences.getString("ip", ""));
		login_port.setText(sharedPreferences.getString("port", ""));
		login_name.setText(sharedPreferences.getString("username", ""));
	}

	/**
	 * 检查登录输入
	 * 
	 */
	private boolean loginCheck() {
		// Checks stop at the first failure, so only one field shows an error; the password may be
		// empty.
		boolean isLogin = true;

		if (login_ip.getText().toString().length() == 0) {
			login_ip.setError(getString(R.string.login_ip_null));
			isLogin = false;
		} else {
			Pattern pa = Pattern
					.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$");
			Matcher ma = pa.matcher(login_ip.getText().toString());
			if (!ma.matches()) {
				login_ip.setError(getString(R.string.login_ip_error));
				isLogin = false;
			} else if (login_port.getText().toString().length() == 0) {
				login_port.setError(getString(R.string.login_port_null));
				isLogin = false;
			} else if (login_name.getText().toString().length() == 0) {
				login_name.setError(getString(R.string.login_username_null));
				isLogin = false;
			}
		}

		return isLogin;
	}

	/**
	 * 监听系统后退按钮事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and shows the exit confirmation instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(BACK);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog caches this dialog, so it is built once; confirming finishes the activity and
		// exits the process.
		if (id == BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.main_dialog_mess)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									System.exit(0);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			return builder.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	public int onGetOrganizationProgress(final int progress, final int max) {
		// Posted because the UI must be updated on the main thread, where mHandler was created.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				progressBar.setMax(max);
				progressBar.setProgress(progress);
			}
		});
		
		Log.d("aa", "progress" + progress + "   " + max);

		return 0;
	}
}
