/*
 * Full-screen viewer that shows one web image at a time from a list of URLs passed in the
 * launching intent, with a "position/total" counter. Horizontal flings, routed from onTouchEvent
 * through the GestureDetector, move currentPosition and currentImageUrl together and swap a fresh
 * WebImageView into the ViewFlipper. A single tap toggles the title bar. The save button runs a
 * background task that fetches the current image's bytes and writes them into the cache image
 * directory.
 */
package com.peldevo.mobile.activity;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.peldevo.imageloader.ImageLoader;
import com.peldevo.imageloader.WebImageView;
import com.peldevo.mobile.R;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.util.FileUtils;

public class WebImageViewer extends BaseActivity implements OnClickListener {
	/**
	 * Minimum horizontal finger travel in pixels, measured between the fling's start and end
	 * events, before a fling counts as a page turn.
	 */
	private static final int FLING_MIN_DISTANCE = 120;
	/**
	 * Always kept equal to imageUrls[currentPosition] once navigation starts; both the save task
	 * and getWebImageView read it.
	 */
	String currentImageUrl;
	String[] imageUrls;
	ViewFlipper viewFlipper;
	ImageView imageView;
	TextView imagePositionText;
	View imageTitleView;
	int currentPosition;
	GestureDetector detector;
	View saveBtnView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.web_image_viewer);
		findViewById(R.id.btn_back).setOnClickListener(this);
		saveBtnView = findViewById(R.id.btn_save);
		saveBtnView.setOnClickListener(this);

		Bundle data = getIntent().getExtras();
		imageUrls = data.getStringArray("ImageUrls");
		currentImageUrl = data.getString("CurrentImageUrl");
		// Must run after imageUrls and currentImageUrl are read, since it searches the array for
		// the URL.
		currentPosition = getImagePosition();
		imagePositionText = (TextView) findViewById(R.id.image_position);
		imagePositionText.setText((currentPosition + 1) + "/" + imageUrls.length);
		imageTitleView = findViewById(R.id.image_title);
		viewFlipper = (ViewFlipper) findViewById(R.id.image_container);
		detector = new GestureDetector(new ImageGesture());
		// Only one WebImageView is in the flipper at a time; the navigation methods add the next
		// one and then remove the old one.
		viewFlipper.addView(getWebImageView());
	}

	/**
	 * Builds a view for whatever currentImageUrl holds at call time, so callers update the URL
	 * first. The same placeholder drawable is passed for both drawable arguments, and the view
	 * fills and centres in the flipper.
	 */
	private WebImageView getWebImageView() {
		Drawable bg = getResources().getDrawable(R.drawable.image_flag_big);
		WebImageView webImageView = new WebImageView(this, currentImageUrl, bg, bg, true);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		lp.gravity = Gravity.CENTER;
		webImageView.setLayoutParams(lp);
		return webImageView;
	}

	/**
	 * Linear search for currentImageUrl; if it is absent the viewer falls back to the first image
	 * (position 0) rather than failing.
	 */
	private int getImagePosition() {
		int position = 0;
		for (int i = 0; i < imageUrls.length; i++) {
			if (imageUrls[i].equals(currentImageUrl)) {
				position = i;
				break;
			}
		}
		return position;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			// Saves the image currently shown, captured now, so a later swipe does not change
			// which URL this task fetches.
			new ImageSaveTask().execute(currentImageUrl);
			break;
		}
	}

	class ImageSaveTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// Disables the save button for the task's duration, so repeated taps cannot start
			// overlapping saves; onPostExecute re-enables it.
			saveBtnView.setClickable(false);
		}

		@Override
		protected String doInBackground(String... params) {
			ImageLoader.initialize(WebImageViewer.this);
			byte[] bytes = ImageLoader.getImageData(params[0]);
			String dirPath = null;
			// A null result means the download failed; onPostExecute reads a null return as
			// failure and shows the error toast.
			if (bytes == null) {
				dirPath = null;
			} else {
				String suffix = ".jpg";
				// The file name is the current epoch milliseconds plus ".jpg", for example
				// 1300000000000.jpg, so each save gets a new name.
				String name = System.currentTimeMillis() + suffix;
				dirPath = CacheService.getImageDirectory(getApplicationContext());
				FileUtils.writeFile(dirPath, name, bytes);
			}
			// Returns the directory rather than the full file path, and the success toast shows
			// that directory.
			return dirPath;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null) {
				Toast.makeText(WebImageViewer.this, "保存图片失败，请重试！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(WebImageViewer.this, "保存图片到：" + result, Toast.LENGTH_SHORT).show();
			}
			saveBtnView.setClickable(true);
		}

	}

	class ImageGesture extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			// A positive difference means the finger moved left by more than 120 px (e.g. start x
			// 400, end x 250 gives 150), which advances to the next image. Motion of 120 px or
			// less either way is ignored and returns false.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
				result = true;
				showNextImageView();
			} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
				result = true;
				showPrevImageView();
			}
			return result;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (imageTitleView.getVisibility() == View.VISIBLE) {
				imageTitleView.setVisibility(View.GONE);
			} else {
				imageTitleView.setVisibility(View.VISIBLE);
			}
			return true;
		}
	}

	private void showNextImageView() {
		// Does nothing on the last image; for 5 URLs the limit is position 4.
		if (currentPosition < imageUrls.length - 1) {
			currentPosition++;
			currentImageUrl = imageUrls[currentPosition];
			imagePositionText.setText((currentPosition + 1) + "/" + imageUrls.length);
			// The new view is inserted after the current one at index 1, then the old view at
			// index 0 is removed, leaving one child.
			viewFlipper.addView(getWebImageView(), 1);
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
			viewFlipper.removeViewAt(0);
		}
	}

	private void showPrevImageView() {
		// Does nothing on the first image, so position never goes below 0.
		if (currentPosition > 0) {
			currentPosition--;
			currentImageUrl = imageUrls[currentPosition];
			imagePositionText.setText((currentPosition + 1) + "/" + imageUrls.length);
			// Index -1 appends the new view at the end; removing index 0 then drops the previous
			// image.
			viewFlipper.addView(getWebImageView(), -1);
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
			viewFlipper.removeViewAt(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Passes every touch to the gesture detector; its result decides whether the event counts
		// as consumed.
		return detector.onTouchEvent(event);
	}
}
