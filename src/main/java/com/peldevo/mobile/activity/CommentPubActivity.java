/*
 * Screen for writing a comment on an item or forwarding it. The intent supplies "OperKey",
 * "OperTitle", "CurrentItem" and optionally "ReplyName". If no account exists for the item's
 * section type, a login dialog opens, and declining it closes the screen. The submit button starts
 * an AsyncTask that calls CommentService or ItemService with a progress dialog up, shows a toast
 * with the result, and then finishes the activity whether or not the call succeeded. A text
 * watcher keeps a 140-character limit and a remaining-characters counter.
 */
package com.peldevo.mobile.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.peldevo.mobile.R;
import com.peldevo.mobile.XGException;
import com.peldevo.mobile.model.Item;
import com.peldevo.mobile.model.SectionType;
import com.peldevo.mobile.service.CommentService;
import com.peldevo.mobile.service.ItemService;
import com.peldevo.mobile.service.SectionManager;

public class CommentPubActivity extends BaseActivity {
  /**
   * Values for the "OperKey" extra. For any other value, submit starts no task.
   */
  public static final int COMMENT_KEY = 0;
  public static final int FORWARD_KEY = 1;
  /**
   * Request code for the login screen, matched in onActivityResult.
   */
  private static final int LOGIN_STATE = 1;

  /**
   * Ids handed to showDialog and built in onCreateDialog.
   */
  private static final int COMMENT_DIALOG_KEY = 0;
  private static final int FORWARD_DIALOG_KEY = 1;
  private static final int LOGIN_DIALOG_KEY = 2;

  private TextView mTitleTextView;
  private ImageView mTitleImageView;
  private EditText mCommentContentET;
  private int mOperKey;
  private String mOperTitle;

  private TextView mWordNumberTV;
  private TextView mSubmitButton;

  private ImageView mReferOper;
  private ImageView mTopicOper;

  /**
   * Taken from "CurrentItem" and dereferenced in onCreate, so callers must supply it. Its section
   * type decides login, and both tasks send it.
   */
  private Item item;

  /**
   * Inserts a mention placeholder at the cursor and selects the seven characters after '@'.
   * Example: with the cursor at 5, the placeholder fills 5..13 and the selection is 6..13, so
   * typing replaces it with a name.
   */
  private OnClickListener mReferOperListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      int cursorPos = mCommentContentET.getSelectionStart();
      String text = mCommentContentET.getText().toString();
      StringBuffer textBuff = new StringBuffer(text);
      textBuff.insert(cursorPos, "@请输入用户名称");
      // setText fires the watcher, so the counter and the button state follow the insertion.
      mCommentContentET.setText(textBuff.toString(), BufferType.EDITABLE);
      mCommentContentET.setSelection(cursorPos + 1, cursorPos + 8);
    }
  };

  /**
   * Inserts a topic placeholder framed by two '#'. The selection cursor+1..cursor+8 covers the
   * seven characters between the hashes.
   */
  private OnClickListener mTopicOperListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      int cursorPos = mCommentContentET.getSelectionStart();
      String text = mCommentContentET.getText().toString();
      StringBuffer textBuff = new StringBuffer(text);
      textBuff.insert(cursorPos, "#请插入话题名称#");
      mCommentContentET.setText(textBuff.toString(), BufferType.EDITABLE);
      mCommentContentET.setSelection(cursorPos + 1, cursorPos + 8);
    }
  };

  private OnClickListener mTitleImageListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      finish();
    }
  };

  private OnClickListener mSubmitOperListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      if (mOperKey == COMMENT_KEY) {
        new CommentPubTask().execute();
      } else if (mOperKey == FORWARD_KEY) {
        new ForwardTask().execute();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.comment_publish);
    // A missing extra defaults to comment mode.
    mOperKey = getIntent().getIntExtra("OperKey", COMMENT_KEY);
    mOperTitle = getIntent().getStringExtra("OperTitle");
    item = (Item) getIntent().getSerializableExtra("CurrentItem");
    mTitleTextView = (TextView) findViewById(R.id.title_name);
    mTitleTextView.setText(mOperTitle);
    mTitleImageView = (ImageView) findViewById(R.id.title_image);
    mTitleImageView.setVisibility(View.VISIBLE);
    mTitleImageView.setImageResource(R.drawable.back);
    mTitleImageView.setOnClickListener(mTitleImageListener);

    mCommentContentET = (EditText) findViewById(R.id.news_edit_text);
    mCommentContentET.addTextChangedListener(new NewsFieldWatcher());

    mTopicOper = (ImageView) findViewById(R.id.topic_oper);
    mTopicOper.setOnClickListener(mTopicOperListener);
    mReferOper = (ImageView) findViewById(R.id.refer_oper);
    mReferOper.setOnClickListener(mReferOperListener);

    mSubmitButton = (TextView) findViewById(R.id.oper_button);
    mSubmitButton.setOnClickListener(mSubmitOperListener);
    // An empty comment cannot be submitted, while a forward may go without own words; the watcher
    // takes over once text is set or typed.
    mSubmitButton.setClickable(mOperKey == FORWARD_KEY);

    mWordNumberTV = (TextView) findViewById(R.id.word_number);

    // A forward is pre-filled only when the item has retweet content. The text quotes the author
    // and content as " @author //content".
    if(mOperKey == FORWARD_KEY){
      String reTweetContent = item.getRetweetContent();
      if(reTweetContent!=null){
        mCommentContentET.setText(" @" + item.getAuthorName() + " //" + item.getContent());
        // Index 1 places the cursor right after the leading space, before the quoted part, so the
        // user's own words go first.
        mCommentContentET.setSelection(1);
      }
    }
    
    if (mOperKey == COMMENT_KEY) {
      String name = getIntent().getStringExtra("ReplyName");
      if (!TextUtils.isEmpty(name)) {
        // Replying to a named user starts the comment with their mention.
        mCommentContentET.setText("@" + name + " ");
      }
    }

    // Runs after every view is wired, so the login dialog opens over a complete form.
    if(!SectionManager.getInstance(this).isAccountExist(item.getSectionType())){
        //如果账号不存在信息则登录
        showDialog(LOGIN_DIALOG_KEY);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // The framework calls this once per id and reuses the dialog. Unknown ids return null.
    Dialog dialog = null;
    switch (id) {
    case COMMENT_DIALOG_KEY:
      ProgressDialog pd = new ProgressDialog(this);
      pd.setTitle("发布评论");
      pd.setMessage("发布中...");
      pd.setIndeterminate(true);
      // Cancelling hides only the dialog. The task keeps running and still finishes the activity.
      pd.setCancelable(true);
      dialog = pd;
      break;
    case FORWARD_DIALOG_KEY:
      pd = new ProgressDialog(this);
      pd.setTitle("转发微博");
      pd.setMessage("转发中...");
      pd.setIndeterminate(true);
      pd.setCancelable(true);
      dialog = pd;
      break;
    case LOGIN_DIALOG_KEY:
      final SectionType sectionType = item.getSectionType();
      // BEINGS is shown with a fixed community name. Other types use their own name field.
      String sectionName = sectionType == SectionType.BEINGS ? "鲜果社区" : sectionType.name;
      dialog = new AlertDialog.Builder(CommentPubActivity.this)
         .setTitle("提示")
         .setMessage("评论前请先登录" + sectionName)
         .setPositiveButton(R.string.ok,
           new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int whichButton) {
               Intent intent;
               // The BEINGS and PELDEVO sections both log in through LoginActivity as PELDEVO. Any
               // other type goes through OAuthBrwoser with its own type.
               if(sectionType == SectionType.BEINGS || sectionType == SectionType.PELDEVO){
                 intent = new Intent(CommentPubActivity.this, LoginActivity.class);
                 intent.putExtra("SectionType", SectionType.PELDEVO);
               } else {
                 intent = new Intent(CommentPubActivity.this, OAuthBrwoser.class);
                 intent.putExtra("SectionType", sectionType);
               }
               startActivityForResult(intent, LOGIN_STATE);
             }
           })
       .setNegativeButton(R.string.cancel,
           new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int whichButton) {
               // Declining login, like backing out of the dialog below, leaves nothing to do here.
               finish();
             }
           })
       .setOnCancelListener(new DialogInterface.OnCancelListener(){
           @Override
           public void onCancel(DialogInterface dialog) {
             finish();
           }
       }).create();
    break;

    default:
      break;
    }
    return dialog;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Any result other than RESULT_CANCELED keeps the screen open for writing.
      if(requestCode == LOGIN_STATE){
        // If login is abandoned, this screen closes as well.
        if(resultCode == RESULT_CANCELED)
          finish();
      }
  }
  
  /**
   * Resolves a string resource and shows it as a short toast.
   */
  private void displayMsg(int msgID) {
    Toast.makeText(this, this.getResources().getString(msgID), Toast.LENGTH_SHORT)
        .show();
  }

  /**
   * Sends the comment in the background. An XGException is printed and counted as failure, and the
   * typed text is not kept after finish.
   */
  private class CommentPubTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
      boolean isSuccess = false;
      try {
        isSuccess = CommentService.submitComment(item, mCommentContentET
            .getText().toString(), CommentPubActivity.this);
      } catch (XGException e) {
        e.printStackTrace();
      }
      return isSuccess;
    }

    @Override
    protected void onPreExecute() {
      showDialog(COMMENT_DIALOG_KEY);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      dismissDialog(COMMENT_DIALOG_KEY);
      if (result) {
        displayMsg(R.string.comment_success);
      } else {
        displayMsg(R.string.comment_fail);
      }
      CommentPubActivity.this.finish();
    }
  }

  /**
   * Same flow as CommentPubTask, but sends the text through ItemService.forwardStatus.
   */
  private class ForwardTask extends AsyncTask<String, Integer, Boolean> {

    @Override
    protected Boolean doInBackground(String... params) {
      boolean isSuccess = false;
      try {
        isSuccess = ItemService.forwardStatus(item, mCommentContentET.getText()
            .toString(), CommentPubActivity.this);
      } catch (XGException e) {
        e.printStackTrace();
      }
      return isSuccess;
    }

    @Override
    protected void onPreExecute() {
      showDialog(FORWARD_DIALOG_KEY);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
      dismissDialog(FORWARD_DIALOG_KEY);
      if (result) {
        displayMsg(R.string.forward_success);
      } else {
        displayMsg(R.string.forward_fail);
      }
      CommentPubActivity.this.finish();
    }
  }

  private class NewsFieldWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // An empty text or more than 140 characters disables submit. Example: 150 characters shows
      // -10 and blocks sending.
      if (s.length() > 140 || s.length() <= 0) {
        mSubmitButton.setClickable(false);
      } else {
        mSubmitButton.setClickable(true);
      }
      mWordNumberTV.setText(String.valueOf(140 - s.length()));
    }
  }

}
