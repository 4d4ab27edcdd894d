/*
 * Composes a short status post and sends it to the social sections the user picks. Each added
 * social section becomes a toggle chip whose tags hold its SectionType and its selected flag, and
 * mTwitterList collects the selected ones. A text watcher limits the text to 140 characters by
 * driving the counter and the submit button. An optional picture, taken by the camera or picked
 * from the album, is read whole into uploadPic and shown as a downsampled preview. Submitting
 * stores the chip choices and runs NewsPubTask, which posts the text, picture and targets in the
 * background and then closes the screen.
 */
package com.peldevo.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.CacheService;
import com.peldevo.mobile.service.ItemService;
import com.peldevo.mobile.service.SectionManager;
import com.peldevo.mobile.util.Lists;
import com.peldevo.mobile.util.StreamTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class NewsPubActivity extends BaseActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a camera result
     * from an album result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_ALBUM = 2;
    /**
     * Id passed to showDialog; onCreateDialog builds the image source picker only for this id.
     */
    private static final int IMAGE_SELECTOR_KEY = 1;

    private EditText mNewsContentET;
    private TextView mWordNumberTV;
    private ImageView mTitleImageView;
    private TextView mTitleTextView;
    private ImageView mImageOper;
    private ImageView mTopicOper;
    private ImageView mReferOper;
    private TextView mSubmitButton;
    private ViewGroup mToContainer;
    private ImageView mUploadDisplayIV;

    /**
     * Bytes of the last picture chosen, or null when there is none; these are sent with the post
     * unchanged, while only the preview is downsampled.
     */
    private byte[] uploadPic = null;
    /**
     * File the camera is asked to write into. It is kept here because the capture result does not
     * carry the image, and it is saved across recreation.
     */
    private Uri tempImageUri = null;
    /**
     * Section types currently selected as targets; newView fills it from the saved choices and
     * chip clicks change it.
     */
    private List<SectionType> mTwitterList = Lists.newArrayList();
    private View.OnClickListener mTwitterListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each chip carries its SectionType under R.id.app and its selected flag under
            // R.id.appIcon, both set in newView. The flag is flipped, the background and the list
            // follow it, and the new flag is stored back on the chip.
            SectionType type = (SectionType) view.getTag(R.id.app);
            Boolean isSelected = (Boolean) view.getTag(R.id.appIcon);
            isSelected = !isSelected;
            if (isSelected) {
                view.setBackgroundResource(R.drawable.to_where_selected);
                mTwitterList.add(type);
            } else {
                view.setBackgroundResource(R.drawable.to_where_unselected);
                mTwitterList.remove(type);
            }
            view.setTag(R.id.appIcon, isSelected);
        }
    };

    private View.OnClickListener mTitleImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener mImageOperListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDialog(IMAGE_SELECTOR_KEY);
        }
    };

    private View.OnClickListener mReferOperListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Inserts a placeholder mention at the cursor and selects the text after the '@', so
            // typing replaces it. The placeholder is 8 characters long, so with the cursor at 5
            // the '@' sits at 5 and the selection covers 6 to 13, the 7 characters after it.
            int cursorPos = mNewsContentET.getSelectionStart();
            String text = mNewsContentET.getText().toString();
            StringBuffer textBuff = new StringBuffer(text);
            textBuff.insert(cursorPos, "@请输入用户名称");
            mNewsContentET.setText(textBuff.toString(), TextView.BufferType.EDITABLE);
            mNewsContentET.setSelection(cursorPos + 1, cursorPos + 8);
        }
    };

    private View.OnClickListener mTopicOperListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Works like the mention button, but the placeholder is 9 characters wrapped in '#'.
            // With the cursor at 0, the selection 1 to 8 covers the 7 characters between the two
            // '#' marks and leaves both marks in place.
            int cursorPos = mNewsContentET.getSelectionStart();
            String text = mNewsContentET.getText().toString();
            StringBuffer textBuff = new StringBuffer(text);
            textBuff.insert(cursorPos, "#请插入话题名称#");
            mNewsContentET.setText(textBuff.toString(), TextView.BufferType.EDITABLE);
            mNewsContentET.setSelection(cursorPos + 1, cursorPos + 8);
        }
    };

    private View.OnClickListener mSubmitOperListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Posting needs at least one target; the current choice is stored through ItemService
            // before the post task starts.
            if (mTwitterList.size() > 0) {
            	ItemService.saveSelectedWeibo(mTwitterList, NewsPubActivity.this);
                new NewsPubTask().execute();
            } else {
                displayMsg(R.string.please_select_twitter);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_publish);
        // bindView needs the inflated layout, so it runs right after setContentView; it also fills
        // mTwitterList with the saved selections.
        bindView();
        mTitleTextView = (TextView) findViewById(R.id.title_name);
        mTitleTextView.setText(R.string.news_publish);
        mTitleImageView = (ImageView) findViewById(R.id.title_image);
        mTitleImageView.setVisibility(View.VISIBLE);
        mTitleImageView.setImageResource(R.drawable.back);
        mTitleImageView.setOnClickListener(mTitleImageListener);
        mNewsContentET = (EditText) findViewById(R.id.news_edit_text);
        // The watcher is attached before the intent text is set below, so that text already
        // updates the counter and the submit button's clickable state.
        mNewsContentET.addTextChangedListener(new NewsFieldWatcher());
        mImageOper = (ImageView) findViewById(R.id.image_oper);
        mImageOper.setOnClickListener(mImageOperListener);

        mTopicOper = (ImageView) findViewById(R.id.topic_oper);
        mTopicOper.setOnClickListener(mTopicOperListener);

        mReferOper = (ImageView) findViewById(R.id.refer_oper);
        mReferOper.setOnClickListener(mReferOperListener);

        mSubmitButton = (TextView) findViewById(R.id.oper_button);
        mSubmitButton.setOnClickListener(mSubmitOperListener);
        mWordNumberTV = (TextView) findViewById(R.id.word_number);
        mUploadDisplayIV = (ImageView) findViewById(R.id.image_upload);

        // Text shared into this screen through EXTRA_TEXT, if any, becomes the initial content.
        String content = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        mNewsContentET.setText(content);
        // A camera capture still running when this screen was rebuilt keeps its file.
        if (savedInstanceState != null) {
            tempImageUri = savedInstanceState.getParcelable("tempImageUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; without it, a capture that outlives a recreation
        // would return with no file to read.
        outState.putParcelable("tempImageUri", tempImageUri);
    }

    /**
     * Adds one toggle chip for each section returned by getAddedSocialSectionTypes, in that order,
     * into the target container.
     */
    public void bindView() {
        mToContainer = (ViewGroup) findViewById(R.id.to_where_container);
        List<SectionType> addTwitterList = SectionManager.getInstance(NewsPubActivity.this).getAddedSocialSectionTypes();
        int size = addTwitterList.size();
        for (int i = 0; i < size; i++) {
            TextView view = newView(addTwitterList.get(i));
            mToContainer.addView(view);
        }
    }

    /**
     * Inflates a chip with no parent and labels it with the section name. Both its tag state and
     * mTwitterList are seeded from the saved selection, so a preselected chip is in the list
     * before any click.
     */
    private TextView newView(SectionType sectionType) {
        TextView textView = (TextView)getLayoutInflater().inflate(R.layout.to_where_textview, null);
        textView.setText(sectionType.name);
        Boolean isSelected = ItemService.isWeiboSelected(sectionType, this);
        textView.setTag(R.id.app, sectionType);
        textView.setTag(R.id.appIcon, isSelected);
        textView.setOnClickListener(mTwitterListener);
        if (isSelected) {
            textView.setBackgroundResource(R.drawable.to_where_selected);
            mTwitterList.add(sectionType);
        } else {
            textView.setBackgroundResource(R.drawable.to_where_unselected);
        }
        return textView;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Items are matched by position in R.array.image_source: 0 starts the camera and 1 opens
        // the album, so the array's order must stay in step with this code. Any other dialog id
        // returns null.
        switch (id) {
            case IMAGE_SELECTOR_KEY:
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.setting)
                .setItems(R.array.image_source, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int imageType) {
                        if (imageType == 0) {
                            toImageCapture();
                        } else if (imageType == 1) {
                            toLocalAlbum();
                        }
                    }
                })
                .create();
        }
        return dialog;
    }

    private void toImageCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus .png, under the cache image
        // directory; the camera writes the full picture there through EXTRA_OUTPUT.
        String path = CacheService.getImageDirectory(this) + System.currentTimeMillis() + ".png";
        tempImageUri = Uri.fromFile(new File(path));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri);
        startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
    }

    private void toLocalAlbum() {
        // Any image type is accepted and offered through a chooser; the picked content URI comes
        // back in the result intent's data.
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.setType("image/*");
        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        startActivityForResult(wrapperIntent, REQUEST_IMAGE_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_CANCELED is skipped, so any other result code goes on to read the image.
        if (resultCode != RESULT_CANCELED) {
            Uri imageUri = null;
            switch (requestCode) {
                case REQUEST_IMAGE_CAPTURE:
                    imageUri = tempImageUri;
                    // Cleared once used, so a later result cannot read the same file again.
                    tempImageUri = null;
                    break;
                case REQUEST_IMAGE_ALBUM:
                    imageUri = data.getData();
                    break;
            }

            if (imageUri != null) {
                try {
                    ContentResolver cr = getContentResolver();
                    // The whole file is read into memory, and this byte array is what NewsPubTask
                    // uploads.
                    uploadPic = StreamTool.readInputStream(cr.openInputStream(imageUri));

                    // Decode the bounds first to work out a sample size for the preview
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(uploadPic, 0, uploadPic.length, options);
                    // The preview target is 150 high by 240 wide; see getThumbnailRate for how the
                    // rate is derived.
                    int rate = getThumbnailRate(options.outHeight, options.outWidth, 150, 240);
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = rate;
                    mUploadDisplayIV.setImageBitmap(BitmapFactory.decodeByteArray(uploadPic, 0, uploadPic.length, options));
                    mUploadDisplayIV.setVisibility(View.VISIBLE);
                    // A picture with no text still gets a non-empty text, which keeps the submit
                    // button clickable.
                    if (mNewsContentET.getText().length() == 0) {
                        mNewsContentET.setText("分享照片");
                    }
                } catch (FileNotFoundException e) {
                    Log.e(null, "Picture not found!", e);
                } catch (XGException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the smaller of the two scale ratios, truncated, so the preview stays at least as
     * large as the target on one side. A 3000 by 4000 image gives ratios 20 and 16.67, so the
     * result is 16, and BitmapFactory uses a power of two at or below it. An image smaller than
     * the target gives 0, which the decoder treats as 1.
     */
    private int getThumbnailRate(int originHeight, int originWidth, int height, int width) {
        float heightRate = (float) originHeight / height;
        float widthRate = (float) originWidth / width;
        return (int) Math.min(heightRate, widthRate);
    }

    private class NewsFieldWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Submit is clickable only for 1 to 140 characters. The counter shows how many are
            // left and goes negative past the limit, so 150 characters shows -10.
            mSubmitButton.setClickable(charSequence.length() <= 140 && charSequence.length() > 0);
            mWordNumberTV.setText(String.valueOf(140 - charSequence.length()));
        }
        @Override
        public void afterTextChanged(Editable editable) { }
    }

    /**
     * Posts the text, the picture bytes and the selected sections through ItemService.postStatus;
     * any XGException yields false.
     */
    private class NewsPubTask extends AsyncTask<String, Integer, Boolean> {

        ProgressDialog dialog;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean isSuccess = false;
            try {
                isSuccess = ItemService.postStatus(mTwitterList, mNewsContentET.getText().toString(), uploadPic, NewsPubActivity.this);
            } catch (XGException e) {
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(NewsPubActivity.this);
            // Cancelling the progress dialog cancels the task; onPostExecute is then not called
            // and the screen stays open.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    NewsPubTask.this.cancel(true);
                }
            });
            dialog.setTitle("发布动态");
            dialog.setMessage("发布中...");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dialog.dismiss();

            if (result) {
                displayMsg(R.string.news_success);
            } else {
                displayMsg(R.string.news_fail);
            }
            // The screen closes after the result toast whether the post succeeded or failed.
            finish();
        }
    }

    private void displayMsg(int resourceId) {
        Toast.makeText(this, getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }
}
