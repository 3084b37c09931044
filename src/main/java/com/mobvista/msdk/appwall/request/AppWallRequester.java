/*
 * Builds signed parameter sets for app wall ad requests and sends each one through an
 * AppWallLoader. sendRequest seeds two false flags per request in pendingFlags. They are keyed by
 * the unit id plus "_ttc" and "_post", with the UUID prefixed when SdkUtils returns one. It then
 * schedules a PostTask 800 ms out on the handler and runs a LoadDataTask on the TaskExecutor. Each
 * side reads and removes or sets the other side's flag to decide whether it still has to call
 * load, and the timer side also cancels the executor.
 */
package com.mobvista.msdk.appwall.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mobvista.msdk.appwall.AppWallConst;
import com.mobvista.msdk.appwall.data.loader.AppWallLoadListener;
import com.mobvista.msdk.appwall.data.loader.AppWallLoader;
import com.mobvista.msdk.base.common.net.RequestParams;
import com.mobvista.msdk.base.common.task.CommonTask;
import com.mobvista.msdk.base.common.task.TaskExecutor;
import com.mobvista.msdk.base.controller.SdkController;
import com.mobvista.msdk.base.db.DatabaseHelper;
import com.mobvista.msdk.base.db.NewInstallManager;
import com.mobvista.msdk.base.utils.CommonMD5;
import com.mobvista.msdk.base.utils.EncodeUtils;
import com.mobvista.msdk.base.utils.SdkUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * 请求数据的类
 * <p>
 * Issues app wall ad requests; each request waits briefly for a local lookup of ttc ids and
 * sends whichever is ready first.
 */
public class AppWallRequester {
	
	public static final String TAG = AppWallRequester.class.getSimpleName();
	
	private Context context;
	/**
	 * Obtained lazily inside LoadDataTask on the first lookup and reused by every later task of
	 * this requester.
	 */
	private DatabaseHelper storage;
	/**
	 * Bound to the looper of the thread that built this object; the delayed PostTask and both
	 * load-sending runnables are queued on it.
	 */
	private Handler handler;
	/**
	 * Created on demand by sendRequest and released by destroy, so a request made after destroy
	 * gets a fresh executor.
	 */
	private TaskExecutor taskExecutor;

	public AppWallRequester(Context context) {
		this.context = context;
		// Handler() with no arguments throws on a thread without a Looper, so one is prepared
		// first when the current thread has none.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		// handleMessage is empty because this handler is only used to post Runnables, never
		// Messages.
		handler = new Handler() {
			@Override
			public final void handleMessage(final Message msg) {}
		};
	}

	/**
	 * time out 请求
	 */
	private Map<String, Boolean> pendingFlags = Collections.synchronizedMap(new HashMap<String, Boolean>());

	/**
	 * 根据SourceId获取数据(该方法只会拿到一条数据)
	 * 
	 * @param _unitId
	 *            unitId
	 * 
	 * @param _sourceId
	 *            sourceId
	 * 
	 * @param listener
	 *            获取到数据时回调的接口
	 */
	public final void loadBySourceId(String _unitId, int _sourceId, AppWallLoadListener listener) {
		
		AppWallLoader appWallLoader = new AppWallLoader(context);
		RequestParams properties = new RequestParams();
		properties.add("app_id", SdkController.getInstance().getAppId());
		properties.add("unit_id", _unitId);
		properties.add("req_type", "2");
		properties.add("ad_source_id", _sourceId + "");
		// The sign is the MD5 of the app id concatenated with the app key; the category path
		// computes it the same way.
		properties.add("sign", CommonMD5.getMD5(SdkController.getInstance().getAppId() + SdkController.getInstance().getAppKey()));
		// Unlike the category path, this asks for a single ad tied to one source id and sends no
		// offset, exclusions or install ids.
		properties.add("ad_num", "1");
		properties.add("ping_mode", "1");
		properties.add("ad_type", "42");
		
		sendRequest(_unitId, appWallLoader, properties, listener);
	}

	/**
	 * 根据分类获取
	 * 
	 * @param category
	 *            需要获取的分类,分类为int类型
	 * @param _unitId
	 *            unitId
	 * @param _offset
	 *            偏移
	 * 
	 * @param listener
	 *            获取到数据时回调的接口
	 */
	public final void loadByCategory(final int category, String _unitId, final int _offset, AppWallLoadListener listener) {
		// Delegates with no exclusions and req_type "1".
		loadByCategoryWithOptions(category, _unitId, _offset, null, listener, "1");
	}
	
	/**
	 * 根据分类获取 可设置excludeIds
	 * 
	 * @param category
	 *            需要获取的分类,分类为int类型
	 * @param _unitId
	 *            unitId
	 * @param _offset
	 *            偏移
	 */
	public final void loadByCategoryWithOptions(final int category, String _unitId, final int _offset, String excludeIds, AppWallLoadListener listener, String reqType) {
		AppWallLoader appWallLoader = new AppWallLoader(context, (byte) 0);
		RequestParams properties = new RequestParams();
		properties.add("app_id", SdkController.getInstance().getAppId());
		properties.add("unit_id", _unitId);
		properties.add("category", category + "");
		properties.add("req_type", reqType);
		properties.add("sign", CommonMD5.getMD5(SdkController.getInstance().getAppId() + SdkController.getInstance().getAppKey())); // sign
		properties.add("ad_num", "20"); // request amount of result
		properties.add("ping_mode", "1");
		properties.add("only_impression", "1");
		
		// A null or empty excludeIds omits the exclude_ids key entirely.
		if (!TextUtils.isEmpty(excludeIds)) {
			properties.add("exclude_ids", excludeIds);
		}
		
		// Install ids are gathered into a JSON array and sent encoded; a null or empty list leaves
		// the array empty, so install_ids is not added.
		JSONArray array = new JSONArray();
		List<Long> installs = SdkController.getInstance().getInstallIds();
		if (installs != null && installs.size() > 0) {
			for (Long ins : installs) {
				array.put(ins);
			}
		}
		if (array.length() > 0) {
			properties.add("install_ids", EncodeUtils.encode(array));
		}

		// A negative offset drops the parameter, e.g. -1 sends no offset while 0 sends "0".
		if (_offset >= 0) {
			properties.add("offset", "" + _offset);
		}
		properties.add("ad_type", "3");

		sendRequest(_unitId, appWallLoader, properties, listener);
	}


	private void sendRequest(String _unitId, AppWallLoader appWallLoader, RequestParams properties, AppWallLoadListener listener) {
		// With a null context nothing is scheduled and the listener is never called.
		if (context != null) {
			UUID uuid = SdkUtils.getUuid();
			// Without a UUID the keys are plain, e.g. unit "u1" gives "u1_ttc" and "u1_post"; with
			// one, the UUID text is prepended so parallel requests for the same unit keep separate
			// flags.
			if (uuid == null) {
				pendingFlags.put(_unitId + "_ttc", false);
				pendingFlags.put(_unitId + "_post", false);
			} else {
				pendingFlags.put(uuid + _unitId + "_ttc", false);
				pendingFlags.put(uuid + _unitId + "_post", false);
			}

			// Both tasks share this ttcTask instance, so the timer side can read whatever ids the
			// lookup has stored by then.
			final LoadDataTask ttcTask = new LoadDataTask(_unitId, uuid);
			CommonTask postTask = new PostTask(_unitId, uuid, properties, appWallLoader, listener, ttcTask);

			// After 800 ms the request goes out with whatever ids are ready, even if the lookup is
			// still running.
			handler.postDelayed(postTask, 800);

			CommonTask.TaskListener callback = new CommonTask.TaskListener() {
				@Override
				public final void onStateChanged(CommonTask.TaskState event) {
					// Only the FINISH state matters; the send is posted to the handler instead of
					// running on the notifying thread.
					if (event == CommonTask.TaskState.FINISH) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// post
								if (!TextUtils.isEmpty(ttcTask.ttcIds)) {
									properties.add("ttc_ids", ttcTask.ttcIds);
								}

								// The timer side sets its _post flag to true before sending, so a
								// true value here skips a second load; the key is removed when
								// present.
								boolean post = false;
								if (pendingFlags != null && !pendingFlags.isEmpty()) {
									if (pendingFlags.containsKey(_unitId + "_post")) {
										post = pendingFlags.get(_unitId + "_post");
										pendingFlags.remove(_unitId + "_post");
									}
									// When uuid is null the concatenation yields the text "null"
									// before the unit id, a key never seeded, so only the plain
									// key can match.
									if (pendingFlags.containsKey(uuid + _unitId + "_post")) {
										post = pendingFlags.get(uuid + _unitId + "_post");
										pendingFlags.remove(uuid + _unitId + "_post");
									}
								}

								if (!post) {
									appWallLoader.load(AppWallConst.REQUEST_URL, properties, listener);
								}
							}
						});
					}
				}
			};

			if (taskExecutor == null) {
				taskExecutor = new TaskExecutor(context);
			}
			if (taskExecutor != null) {
				taskExecutor.execute(ttcTask, callback);
			}
		}
	}
	
	public final void destroy() {
		// Clearing the field also makes a pending PostTask skip its cancel call, since it checks
		// for null.
		if (taskExecutor != null) {
			taskExecutor.release();
			taskExecutor = null;
		}
	}

	/**
	 * 加载数据的Task
	 */
	private class LoadDataTask extends CommonTask {

		private UUID uuid = null;
		private String _unitId = null;
		/**
		 * Stays null until doTask returns the lookup result; read by the FINISH callback and by
		 * PostTask.
		 */
		private String ttcIds = null;

		public LoadDataTask(String _unitId, UUID uuid) {
			this._unitId = _unitId;
			this.uuid = uuid;
		}

		@Override
		public void doTask() {

			if (storage == null) {
				storage = DatabaseHelper.getInstance(context);
			}
			NewInstallManager newInstallManager = NewInstallManager.getInstance(storage);
			newInstallManager.refresh();
			// Each request's own task holds its ids, so concurrent requests keep their units apart.
			ttcIds = newInstallManager.getTtcIds(_unitId);

			// The flag is set only if its key still exists; once PostTask has timed out and
			// removed it, no stale entry is left behind.
			if (pendingFlags != null && !pendingFlags.isEmpty()) {
				if (uuid == null) {
					if (pendingFlags.containsKey(_unitId + "_ttc")) {
						pendingFlags.put(_unitId + "_ttc", true);
					}
				} else {
					if (pendingFlags.containsKey(uuid + _unitId + "_ttc")) {
						pendingFlags.put(uuid + _unitId + "_ttc", true);
					}
				}
			}
		}

		@Override
		public void cancelTask() {

		}

	}

	/**
	 * request task
	 */
	private class PostTask extends CommonTask {

		private UUID uuid = null;
		private RequestParams properties = null;
		private String _unitId = null;
		private AppWallLoadListener listener;
		private AppWallLoader appWallLoader = null;
		private LoadDataTask ttcTask = null;

		private PostTask(String _unitId, UUID uuid, RequestParams properties, AppWallLoader appWallLoader, AppWallLoadListener listener, LoadDataTask ttcTask) {
			this._unitId = _unitId;
			this.uuid = uuid;
			this.properties = properties;
			this.appWallLoader = appWallLoader;
			this.listener = listener;
			this.ttcTask = ttcTask;
		}

		@Override
		public void doTask() {

			boolean ttc = false;
			if (pendingFlags != null && !pendingFlags.isEmpty()) {
				// A true _ttc flag means the lookup finished first and its callback sends the
				// request, so nothing is done; false or absent means the timer side sends.
				if (pendingFlags.containsKey(_unitId + "_ttc")) {
					ttc = pendingFlags.get(_unitId + "_ttc");
					pendingFlags.remove(_unitId + "_ttc");
				}
				if (pendingFlags.containsKey(uuid + _unitId + "_ttc")) {
					ttc = pendingFlags.get(uuid + _unitId + "_ttc");
					pendingFlags.remove(uuid + _unitId + "_ttc");
				}

			}

			if (!ttc) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Marking _post true tells a later FINISH callback not to load again.
						if (pendingFlags != null && !pendingFlags.isEmpty()) {
							if (pendingFlags.containsKey(_unitId + "_post")) {
								pendingFlags.put(_unitId + "_post", true);
							}
							if (pendingFlags.containsKey(uuid + _unitId + "_post")) {
								pendingFlags.put(uuid + _unitId + "_post", true);
							}
						}

						// ttc_ids is added only if the lookup stored non-empty ids before this
						// point.
						if (!TextUtils.isEmpty(ttcTask.ttcIds)) {
							properties.add("ttc_ids", ttcTask.ttcIds);
						}

						if (taskExecutor != null) {
							taskExecutor.cancel();
						}

						appWallLoader.load(AppWallConst.REQUEST_URL, properties, listener);

					}
				});
			}
		}

		@Override
		public void cancelTask() {

		}

	}

}
