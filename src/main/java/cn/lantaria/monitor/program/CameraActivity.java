/*
 * Shows a full-screen landscape camera preview; tapping the preview takes a JPEG picture, then
 * asks whether to upload it and POSTs the raw bytes to an address built from the saved "ip" and
 * "loginName" preferences. The SurfaceHolder callback owns the camera lifecycle: it opens the
 * camera when the surface is created, sizes and starts the preview when the surface changes, and
 * releases it when the surface is destroyed. Between capture and the dialog answer, the preview's
 * click listener is removed so no second capture can start, and both dialog buttons restore it and
 * restart the preview. Util.sharedPreferences must be set up before any upload runs.
 */
package cn.lantaria.monitor.program;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cd.cn.lantaria.R;

import cn.lantaria.util.ProgressThread;
import cn.lantaria.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class CameraActivity extends Activity {
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	/**
	 * Receives the JPEG bytes from takePicture and hands them to showPicUpdate.
	 */
	private PictureCallback pictureCallback;

	/**
	 * Null before surfaceCreated, after surfaceDestroyed, or when opening failed, which is why the
	 * surface callbacks check it first.
	 */
	private Camera camera;
	/**
	 * Kept in a field so the same listener can be detached while a picture awaits a decision and
	 * attached again afterwards.
	 */
	private View.OnClickListener surfaceViewClick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		if (intent != null) {
			String activityClass  = intent.getStringExtra("class");
			if(!"".equals(activityClass) && "GpsMobile".equals(activityClass)){
				String address = intent.getStringExtra("address");
				if (!"".equals(address)) {
				}
			}
		}
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
		setContentView(R.layout.cameraview);
		surfaceView = (SurfaceView) this.findViewById(R.id.preview);
		surfaceViewClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePic();
			}
		};
		// A tap anywhere on the preview starts a capture.
		surfaceView.setOnClickListener(surfaceViewClick);

		surfaceHolder = this.surfaceView.getHolder();
		SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceholder) {
				if (camera == null) {
					return;
				}
				// Stopping and releasing frees the camera for other apps, and nulling the field
				// makes later callbacks return early.
				camera.stopPreview();
				camera.release();
				camera = null;
			}

			@Override
			public void surfaceCreated(SurfaceHolder surfaceholder) {
				try {
					// Camera.open() opens the first back-facing camera; it may return null when
					// there is none or throw when the camera is in use, and both cases lead to the
					// null check below.
					camera = Camera.open();
				} catch (Exception e) {
					System.out.println("----------------------->>>");
					e.printStackTrace();
				}
				if (camera == null) {// 相机无法打开或被占用：提示后关闭本界面
					toast("无法打开相机");
					finish();
					return;
				}
				try {
					// An IOException here is only reported; surfaceChanged still goes on to start
					// the preview.
					camera.setPreviewDisplay(surfaceholder);
				} catch (IOException e) {
					toast("参数出现异常");
					e.printStackTrace();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceholder, int format,
					int width, int height) {
				if (camera == null) {
					return;
				}
				// The preview size follows the surface, e.g. an 800x480 surface asks for an
				// 800x480 preview; if the device rejects it, setParameters throws, the message is
				// shown, and the preview still starts with the previous parameters.
				Parameters parameters = camera.getParameters();
				// 预览大小与Surface尺寸一致
				parameters.setPreviewSize(width, height);
				parameters.setPictureFormat(ImageFormat.JPEG);
				try {
					camera.setParameters(parameters);
				} catch (Exception e) {
					toast("该手机拍照出现异常信息..." + e.getMessage());
				}
				// surfaceChanged can run more than once, and each call applies the parameters and
				// restarts the preview.
				camera.startPreview();

			}

		};
		surfaceHolder.addCallback(surfaceCallback);
		// Push buffers are needed for camera preview on older Android versions; newer versions set
		// this type automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		pictureCallback = new PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				// The preview has already stopped when this runs, which is why both dialog buttons
				// call startPreview again.
				showPicUpdate(data);
			}
		};
	}
	/**
	 * POSTs the first byte array to the upload address without reading the response body.
	 */
	class SavePictureTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... img) {
			String ip = Util.sharedPreferences.getString("ip", "");
			String loginName = Util.sharedPreferences.getString("loginName",
					"");
			final String path = "http://" + ip
					+ ":89/pergps/pos/empPhotoAction_userUploadImg.action?mobileId="
					+ loginName + "&lat"
					+ "=0.00&lng=0.00";

			try {
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				// 设置请求头信息
				conn.setRequestProperty("Charset", "UTF-8");
				OutputStream out = conn.getOutputStream();
				// Only img[0] is sent; any further arrays passed to execute are ignored.
				out.write(img[0]);
				out.close();
				conn.getResponseCode();// 读取应答时请求才发出
				conn.disconnect();

			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// Returns null on success and on failure alike; failures are only printed.
			return null;
		}
	}

	/**
	 * 照片上传
	 * 
	 * @param img
	 */
	private void showPicUpdate(final byte[] img) {
		// Detaching the listener stops further taps from calling takePicture while this dialog is
		// open.
		surfaceView.setOnClickListener(null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Non-cancelable, so the dialog can only close through one of the two buttons, and each of
		// them restores the preview and the listener.
		builder.setMessage("是否要进行上传...")
				.setCancelable(false)
				.setPositiveButton(R.string.okText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								String ip = Util.sharedPreferences.getString(
										"ip", "");
								String loginName = Util.sharedPreferences
										.getString("loginName", "");
								// Same address as SavePictureTask, built from the same two
								// preferences.
								final String path = "http://"
										+ ip
										+ ":89/pergps/pos/empPhotoAction_userUploadImg.action?mobileId="
										+ loginName + "&lat"
										+ "=0.00&lng=0.00";
								// The upload runs in handleMessage when a message reaches this
								// handler, and msg.obj is expected to hold the progress dialog.
								final Handler handler = new Handler() {
									public void handleMessage(Message msg) {
										try {
											URL url = new URL(path);
											HttpURLConnection conn = (HttpURLConnection) url
													.openConnection();
											// The header carries the byte count, e.g. "150000" for
											// a 150000-byte JPEG.
											conn.setRequestProperty(
													"Content-length", "" + img.length);
											conn.setRequestMethod("POST");
											conn.setDoOutput(true);
											// 设置请求头信息
											conn.setRequestProperty("Charset",
													"UTF-8");
											conn.setRequestProperty(
													"Content-Type",
													"application/octet-stream");
											// 保持通信状态
											conn.setRequestProperty(
													"Connection", "Keep-Alive");
											conn.connect();
											OutputStream out = conn
													.getOutputStream();
											out.write(img);
											out.close();
											// 读取服务器发送的响应
											if(HttpURLConnection.HTTP_OK==conn.getResponseCode()){
												BufferedReader responseReader = new BufferedReader(new InputStreamReader(
														conn.getInputStream(),
														"UTF-8"));
												String line = responseReader.readLine();
												responseReader.close();
												if("1".equals(line)){
													toast("上传成功");
												}else{
													toast("上传失败");
												}
											}
											
										} catch (MalformedURLException e) {
											toast("上传失败");
											e.printStackTrace();
										} catch (ProtocolException e) {
											toast("上传失败");
											e.printStackTrace();
										} catch (UnsupportedEncodingException e) {
											toast("上传失败");
											e.printStackTrace();
										} catch (IOException e) {
											toast("上传失败");
											e.printStackTrace();
										}
										// Dismissed after both success and failure; the cast fails
										// if msg.obj is not a ProgressDialog.
										ProgressDialog p = (ProgressDialog) msg.obj;
										p.dismiss();
										// 不论上传结果如何，恢复预览和点击拍照
										runOnUiThread(new Runnable() {
											public void run() {
												camera.startPreview();
												surfaceView.setOnClickListener(surfaceViewClick);
											}
										});
									}
								};
								// The spinner is shown before the ProgressThread starts with the
								// handler, the dialog and 0.
								ProgressDialog proDialog = new ProgressDialog(
										CameraActivity.this);
								proDialog.setMessage("正在上传...");
								proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								proDialog.show();
								new ProgressThread(handler, proDialog, 0)
										.start();

							}
						})
				.setNegativeButton(R.string.cancelText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel drops the captured bytes and resumes preview and
								// tap-to-capture.
								camera.startPreview();
								surfaceView.setOnClickListener(surfaceViewClick);

							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void takePic() {
		// Shutter and raw callbacks are null, so only the JPEG data reaches pictureCallback.
		camera.takePicture(null, null, pictureCallback);
	}

	// 打印提示信息
	private void toast(String msg) {
		// Uses the application context and LENGTH_LONG; it is called from the camera callbacks,
		// the dialog handlers and the upload handler.
		Toast t = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
		t.show();
	}
}
