/*
 * Scans QR codes from the camera, decrypts them into fields, and routes each code by its type to
 * transfer, payment, attendance or door-opening requests. onScanResult stores the parsed fields in
 * resultParts and always starts the account-status query (request 6). When that succeeds,
 * dispatchByType checks AccStatus and starts the request matching the QR type. Transfer and
 * payment results open ScanTransfer or ScanPay with the fields, while attendance and door results
 * are shown here. Before each of these, the activity registers with FinishNotifier, and update()
 * then finishes it. The camera opens either in onResume or in surfaceCreated, depending on
 * surfaceReady, and onPause closes it.
 */
package com.lanmenix.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.lanmenix.camera.CameraController;
import com.lanmenix.callback.RequestCallback;
import com.lanmenix.listener.ScanResultListener;
import com.lanmenix.qr.BeepManager;
import com.lanmenix.qr.CaptureHandler;
import com.lanmenix.qr.ViewfinderView;
import com.lanmenix.storage.UserPrefs;
import com.lanmenix.util.ApiRequests;
import com.lanmenix.util.AppUtil;
import com.lanmenix.util.FinishNotifier;
import com.lanmenix.util.CryptoUtil;
import com.klcxkj.jxing.R;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

// 扫一扫界面
// 二维码类型/请求码：1 转账，2、3 消费，4 考勤，5 开门，6 查询账户状态
public class Scan extends Activity implements SurfaceHolder.Callback, RequestCallback,
		ScanResultListener, Observer {
	/**
	 * True while the preview surface exists. onResume uses it to decide whether to open the camera
	 * now or wait for surfaceCreated, and onPause uses it to decide whether to remove the pending
	 * callback.
	 */
	private boolean surfaceReady;
	private ViewfinderView viewfinder;
	private CameraController cameraManager;
	/**
	 * Created when the camera opens and set to null in onPause; restartPreview schedules nothing
	 * while it is null.
	 */
	private CaptureHandler captureHandler;
	private BeepManager beepManager;
	private AppUtil requester;
	/**
	 * Decrypted fields from the last scan, or null when parsing failed. Index 1 holds the type and
	 * index 4 the other party's ID. Requests and the follow-up screens read other indices.
	 */
	private String[] resultParts;

	/**
	 * Initializes the camera and starts the handler to begin previewing.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// A repeated surfaceCreated or resume with the camera already open leaves it as it is.
		if (cameraManager.isOpen())
			return;
		try {
			// Open and initialize the camera
			cameraManager.open(surfaceHolder);
			if (captureHandler == null) {
				captureHandler = new CaptureHandler(cameraManager, this);
			}
		} catch (Exception e) {
			showCameraErrorDialog();
		}
	}

	/**
	 * 解密二维码，获取二维码数据
	 */
	private String[] parseQrContent(String src) {
		AppUtil.log("二维码 = " + src);
		// 对二维码进行校验和解析
		String[] parts = src.split(",");
		if (parts.length == 2) {
			// The checksum is recomputed over the first part and compared with the number in the
			// second. A non-numeric second part throws and is caught below.
			int qr_checksum = CryptoUtil.checksum(parts[0].getBytes(), parts[0].length());
			try {
				if (qr_checksum != Integer.parseInt(parts[1])) {
					requester.showToast("无效二维码");
					return null;
				}

				// 获取密码
				String customerId = requester.getField("LogIn.aspx",
						"CustomerID");

				String agentId = requester
						.getField("LogIn.aspx", "AgentID");

				// The key is derived from the CustomerID and AgentID fields of the login response.
				// Non-numeric IDs throw and end as an invalid code.
				byte[] decryptedData = CryptoUtil.decrypt(
						CryptoUtil.getKey(Integer.parseInt(customerId),
								Integer.parseInt(agentId)), parts[0]);

				// 解码
				if (decryptedData == null) {
					requester.showToast("无效二维码");
					return null;
				}
				try {
					// The plaintext is decoded as GB2312, trimmed and split on commas. Fewer than
					// five fields is rejected because later steps read at least index 4.
					String decryptedResult = new String(decryptedData, "GB2312").trim();
					String[] results = decryptedResult.split(",");
					if (results.length < 5) {
						requester.showToast("无效二维码");
						return null;
					}
					return results;
				} catch (UnsupportedEncodingException e) {
					requester.showToast("无效二维码");
					e.printStackTrace();
					return null;
				}
			} catch (Exception e) {
				// 校验或解码出错时按无效二维码处理
			}
		}
		// Reached when the part count is wrong or any exception was caught above.
		requester.showToast("无效二维码");
		return null;
	}

	private void showCameraErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("抱歉，Android相机出现问题。您可能需要重启设备。");
		builder.setPositiveButton("确定", null);
		builder.setOnCancelListener(null);
		builder.show();
	}

	/**
	 * 进一步处理二维码，按类型发相应请求
	 */
	private void dispatchByType() {
		// A null result from parseQrContent is handled here, after the account-status query has
		// already run.
		if (resultParts == null) {
			requester.showToast("无效二维码");
			restartPreview();
			return;
		}
		// The type is the second decrypted field; a non-numeric value throws NumberFormatException
		// here.
		int requestCode = Integer.parseInt(resultParts[1]);
		// 判断状态
		String accountStatus = requester.getField("QueryAccAuth.aspx",
				"AccStatus");
		// Transfer and payment require account status "1". Attendance and door opening also accept
		// "2". Types outside 1 to 5 are invalid codes.
		switch (requestCode) {
		case 1:
			if (accountStatus.equals("1")) {
				checkTransferAccount();
			} else {
				requester.showToast("账户状态异常，不能转账");
				restartPreview();
			}
			break;
		case 2:
		case 3:
			if (accountStatus.equals("1")) {
				requester.startRequest(this, requestCode);
			} else {
				requester.showToast("账户状态异常，不能消费");
				restartPreview();
			}
			break;
		case 4:
			if (accountStatus.equals("1") || accountStatus.equals("2")) {
				requester.startRequest(this, 4);
			} else {
				requester.showToast("账户状态异常，不能考勤");
				restartPreview();
			}
			break;
		case 5:
			if (accountStatus.equals("1") || accountStatus.equals("2")) {
				requester.startRequest(this, 5);
			} else {
				requester.showToast("账户状态异常，不能开门");
				restartPreview();
			}
			break;
		default:
			requester.showToast("无效二维码");
			restartPreview();
			break;
		}
	}

	/**
	 * Refuses a transfer to the scanning user's own ID, taken from field 4.
	 */
	private void checkTransferAccount() {
		String toUserId = resultParts[4];
		if (toUserId.equals(requester.getUserId())) {
			requester.showToast("同账户不可转账");
			restartPreview();
			return;
		}
		// 保存原账户信息
		UserPrefs accountPreferences = new UserPrefs(this,
				"QueryAccInfo.aspx");
		// Copies the values held in UserPrefs under these two keys into the requester's stored
		// responses for the same URLs, before request 1 sends queries for the other party.
		requester.saveResponse("QueryAccInfo.aspx",
				accountPreferences.getValue());
		UserPrefs accountPhotoPreferences = new UserPrefs(this,
				"QueryAccPhoto.aspx");
		requester.saveResponse("QueryAccPhoto.aspx",
				accountPhotoPreferences.getValue());
		// Re-reads the type from the fields; it is 1 on this path.
		requester.startRequest(this,
				Integer.parseInt(resultParts[1]));
	}

	/**
	 * 登记二维码事务（考勤、开门）
	 */
	private boolean recordQrEvent() {
		// Forwards fields 1, 4, 5 and 6. The type itself is sent as the event type, so attendance
		// (4) and door opening (5) share this method.
		String eventType = resultParts[1];
		String toUserId = resultParts[4];
		String event_object = resultParts[5];
		String random_code = resultParts[6];

		String request = ApiRequests.qrCodeEventRecord(requester.getUserId(),
				eventType, random_code, toUserId, event_object);
		return requester.sendRequest("QrCodeEventRecord.aspx", request);
	}

	/**
	 * 传递数据
	 */
	private void openScanPay() {
		// The whole field array goes to ScanPay, which reads the type from index 1 to choose
		// ScanPay.aspx or ScanPayMon.aspx.
		Intent intent = new Intent(this, ScanPay.class);
		intent.putExtra("Msg", resultParts);
		// Once registered, any later notification from FinishNotifier closes this scanner through
		// update().
		FinishNotifier.getInstance().addObserver(this);
		startActivity(intent);
		requester.dismissProgress();
	}

	// 一秒后重新开始识别
	public void restartPreview() {
		// Every path that restarts scanning also clears the progress indicator.
		requester.dismissProgress();
		if (captureHandler != null) {
			// Without a handler, meaning the camera is not open, no restart is scheduled.
			captureHandler.sendEmptyMessageDelayed(
					com.klcxkj.mylibrary.R.id.restart_preview, 1000);
		}
	}

	@Override
	public void onScanResult(Result result) {
		beepManager.playBeepSoundAndVibrate();
		ParsedResult pResult = ResultParser.parseResult(result);
		String qrText = pResult.getDisplayResult();
		resultParts = parseQrContent(qrText.trim());
		// 先查询账户状态，再按二维码类型处理
		requester.showProgress();
		// Starts even when parsing returned null; dispatchByType deals with that once the status
		// is known.
		requester.startRequest(this, 6);
	}

	// 接口网络请求
	@Override
	public boolean performRequest(int requestCode) {
		String url = "";
		String request = "";
		switch (requestCode) {
		// Three sends run in sequence. Only a failed account-info send aborts, the photo send's
		// result is ignored, and the wallet query decides the outcome.
		case 1:
			// 查询对方账户信息、照片和钱包信息
			request = ApiRequests.queryAccInfo(resultParts[4]);
			if (!requester.sendRequest("QueryAccInfo.aspx", request))
				return false;
			request = ApiRequests.queryAccPhoto(resultParts[4]);
			requester.sendRequest("QueryAccPhoto.aspx", request);
			url = "QueryOutWallet.aspx";
			request = ApiRequests.queryOutWallet(requester.getUserId());
			break;
		// Type 2 first fetches a random number, which ScanPay later reads from the
		// GetRandomNum.aspx response.
		case 2:
			// 获取随机数
			request = ApiRequests.getRandomNum(requester.getUserId());
			if (!requester.sendRequest("GetRandomNum.aspx", request))
				return false;
			url = "GetDealerInfo.aspx";
			request = ApiRequests.getDealerInfo(requester.getUserId(),
					resultParts[4], resultParts[5], resultParts[6]);
			break;
		// Fixed-amount codes (3) skip the random number and take dealer fields 7 and 8 instead of
		// 5 and 6.
		case 3:
			url = "GetDealerInfo.aspx";
			request = ApiRequests.getDealerInfo(requester.getUserId(),
					resultParts[4], resultParts[7], resultParts[8]);
			break;
		case 4:
		case 5:
			return recordQrEvent();
		case 6:
			url = "QueryAccAuth.aspx";
			request = ApiRequests.queryAccAuth(requester.getUserId());
			break;
		// Unknown codes report failure, which leads to onRequestFailure restarting the preview.
		default:
			return false;
		}
		return requester.sendRequest(url, request);
	}

	@Override
	public void onRequestSuccess(int requestCode) {
		switch (requestCode) {
		case 2:
		case 3:
			openScanPay();
			break;
		case 4:
			// Attendance and door results stay on this screen; registering lets a later
			// notification close it.
			FinishNotifier.getInstance().addObserver(this);
			requester.showSuccess("考勤");
			requester.dismissProgress();
			break;
		case 5:
			FinishNotifier.getInstance().addObserver(this);
			requester.showResult("开门", "开门请求已发送");
			requester.dismissProgress();
			break;
		case 1:
			Intent intent = new Intent(this, ScanTransfer.class);
			intent.putExtra("Msg", resultParts);
			FinishNotifier.getInstance().addObserver(this);
			startActivity(intent);
			requester.dismissProgress();
			break;
		case 6:
			// The status has just been fetched into the QueryAccAuth.aspx response that
			// dispatchByType reads.
			dispatchByType();
			break;
		}
	}

	@Override
	public void onRequestFailure(int requestCode) {
		switch (requestCode) {
		case 1:
			// After a failed transfer lookup, the currently stored responses for both URLs are
			// written back into UserPrefs.
			UserPrefs accountPreferences = new UserPrefs(this, "QueryAccInfo.aspx");
			accountPreferences.setValue(requester.getResponse("QueryAccInfo.aspx"));
			UserPrefs accountPhotoPreferences = new UserPrefs(this, "QueryAccPhoto.aspx");
			accountPhotoPreferences.setValue(requester.getResponse("QueryAccPhoto.aspx"));
			break;
		}
		// Every failure, of any code, restarts scanning after the delay and shows the error.
		restartPreview();
		requester.showError();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(com.lanmenix.zytk35.common.R.layout.scan);

		requester = new AppUtil(this);
		requester.setTitle("扫一扫");
		surfaceReady = false;
		beepManager = new BeepManager(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the FinishNotifier singleton no longer holds or notifies this destroyed
		// activity.
		FinishNotifier.getInstance().deleteObserver(this);

		if (viewfinder != null) {
			viewfinder.close();
		}
	}

	@Override
	protected void onPause() {
		// Stop using the camera, to avoid conflicting with other camera-based
		// apps
		if (captureHandler != null) {
			// Stops the decode handler before the camera below is closed.
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		beepManager.close();
		cameraManager.close();

		// If the surface was never created, the callback added in onResume is still pending. It is
		// removed so surfaceCreated cannot open the camera while paused.
		if (!surfaceReady) {
			SurfaceView surfaceView = (SurfaceView) this
					.findViewById(com.lanmenix.zytk35.common.R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new controller is built on every resume, after onPause closed the previous one.
		cameraManager = new CameraController(getApplication());
		viewfinder = (ViewfinderView) findViewById(com.lanmenix.zytk35.common.R.id.viewfinder_view);
		viewfinder.setCameraManager(cameraManager);
		beepManager.updatePrefs();

		SurfaceView surfaceView = (SurfaceView) findViewById(com.lanmenix.zytk35.common.R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (surfaceReady) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
		}
		// While waiting for the surface there is no handler yet, so this only dismisses progress.
		restartPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag keeps a repeated callback from opening the camera twice.
		if (!surfaceReady) {
			surfaceReady = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next resume will wait for surfaceCreated again.
		surfaceReady = false;
	}

	@Override
	public void update(Observable observable, Object data) {
		this.finish();
	}

}
