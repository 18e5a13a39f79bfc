/*
 * Base for VOD tab pages. handleMessage codes switch between a loading page, the subclass's
 * initData and an error page whose click asks the activity to reload. VodProgramsTask fetches and
 * parses a program feed and passes the result to refreshVodPrograms. VodProgramListAdapter builds
 * one item per program and opens the detail page when one is selected. mLoading_Page and
 * mRefresh_Page are not assigned here, so subclasses must set them before handleMessage gets code
 * 0, 2 or 3.
 */
package com.garlavo.android.kylintv.holder;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garlavo.android.common.connection.HttpDataService;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.parser.CommonParser;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.activity.VodAllCategoryActivity;
import com.garlavo.android.kylintv.bean.VodProgram;
import com.garlavo.android.kylintv.bean.VodPrograms;
import com.garlavo.android.kylintv.widget.KylinTvLoadingBar;
import com.garlavo.android.kylintv.widget.adapter.KylinTvHScrollViewAdapter;
import com.garlavo.android.tablet.kylintv.R;

public abstract class BaseVodHolder extends BaseTabbedHolder {
  public static final int MAX_PROGRAM_COUNT = 10;
  protected ConfigManager mConfigManager;
  protected View mLoading_Page;
  protected View mRefresh_Page;

  /**
   * Shows the loading page, calls initData to load data, or shows the error page.
   */
  public void handleMessage(int msg) {
    // Codes 2 and 3 both show the error page; any other code is ignored.
    switch (msg) {
      case 0:
        mLoading_Page.setVisibility(View.VISIBLE);
        mRefresh_Page.setVisibility(View.GONE);
        break;
      case 1:
        initData();
        break;
      case 2:
        showError();
        break;
      case 3:
        showError();
        break;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // After super.onCreate has cleared mDestroyed, getContext returns instead of throwing here.
    try {
      mConfigManager = getContext().getConfigManager();
    } catch (AlreadyDestroyedException e) {
      e.printStackTrace();
    }

  }

  /**
   * The click listener is replaced on each call. It assumes the hosting activity is a
   * VodAllCategoryActivity, whose refreshData reloads the data.
   */
  private void showError() {
    mRefresh_Page.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View paramView) {
        try {
          ((VodAllCategoryActivity) getContext()).refreshData();
        } catch (AlreadyDestroyedException e) {
          e.printStackTrace();
        }
      }
    });
    mLoading_Page.setVisibility(View.GONE);
    mRefresh_Page.setVisibility(View.VISIBLE);
  }

  protected abstract void initData();

  protected abstract void refreshVodPrograms(VodPrograms vodPrograms, View rootContent, String name, boolean isTag);

  public class VodProgramListAdapter extends KylinTvHScrollViewAdapter {
    private final VodProgram[] data;
    private final String imageBase;
    private final Button nextBtn;

    public VodProgramListAdapter(VodProgram[] data, String imgBase, Button nextBtn) {
      this.data = data;
      this.imageBase = imgBase;
      this.nextBtn = nextBtn;
    }

    @Override
    public void unSelectView(View convertView, int index) {
    }

    @Override
    public void onSelectView(View convertView, int index) {
      // The tag is the program that getView stored on this item view.
      VodProgram vodProgram = (VodProgram) convertView.getTag();
      Bundle extras = new Bundle();
      extras.putString(Extras.key(CONSTANT.K.PROGRAM.IMGBASE), imageBase);
      extras.putSerializable(Extras.key(CONSTANT.K.PROGRAM.PROGRAM), vodProgram);
      // Passing true finishes the current activity after the detail page starts.
      startActivity("DetailsPage", extras, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Builds a fresh item on every call instead of reusing convertView.
      convertView = getLayoutInflater().inflate(R.layout.item_vodprogram_item2, null);
      final VodProgram vodProgram = data[position];
      // A null entry yields a null view for that position.
      if (vodProgram == null) {
        return null;
      }
      convertView.setTag(vodProgram);
      TextView programText = (TextView) convertView.findViewById(R.id.programText);
      String name = vodProgram.getName();
      if (null != programText && !StringUtil.isBlankSpace(name)) {
        programText.setText(name);
      }
      final View imgPannel = convertView.findViewById(R.id.programImgPannel);
      View imgView = convertView.findViewById(R.id.programImg);
      // The stb image is preferred and the big image is the fallback, and both the image name and
      // imageBase must be non-blank. For example, imageBase "/img/" and stb image "a.jpg" give
      // "/img/a.jpg", since the two are joined with no separator.
      String url = "";
      String stb_img_temp = vodProgram.getStb_img();
      if (StringUtil.isBlankSpace(stb_img_temp)) {
        stb_img_temp = vodProgram.getBig_image();
      }
      if (!StringUtil.isBlankSpace(stb_img_temp) && !StringUtil.isBlankSpace(imageBase)) {
        url = imageBase + stb_img_temp;
      }
      if (!url.equals("")) {
        loadImage(url, imgView);
      }
      // On the last item, a right D-pad press clicks nextBtn and then disables it, so repeated key
      // events fire it only once. The press is consumed even when no button can be clicked.
      if (position == getCount() - 1) {
        programText.setOnKeyListener(new View.OnKeyListener() {
          @Override
          public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getAction() != KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
              if (null != nextBtn && nextBtn.isClickable()) {
                nextBtn.performClick();
                nextBtn.setClickable(false);
              }
              return true;
            }
            return false;
          }
        });
      }
      // A pressed item shows the focus frame; otherwise focus is requested so the focus listener
      // below sets the frame. Returning false leaves normal touch handling in place.
      programText.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (v.isPressed()) {
            imgPannel.setBackgroundResource(R.drawable.program_focus_frame);
          } else {
            v.requestFocusFromTouch();
          }
          return false;
        }
      });

      final View view = convertView;
      // Forwards the text's click to the whole item view.
      programText.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          view.performClick();
        }
      });
      programText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (hasFocus) {
            imgPannel.setBackgroundResource(R.drawable.program_focus_frame);
          } else {
            imgPannel.setBackgroundResource(R.drawable.program_item_focus_state);
          }
        }
      });

      return convertView;
    }

    @Override
    public int getCount() {
      return null != data ? data.length : 0;
    }
  }

  public class VodProgramsTask extends Task<VodPrograms> {
    private final String cid;
    private final String feedUrl;
    private final View rootView;
    private final KylinTvLoadingBar loadingBar;

    public VodProgramsTask(String cid, String feedUrl, View rootView, KylinTvLoadingBar loadingBar) {
      super();
      this.cid = cid;
      this.feedUrl = feedUrl;
      this.rootView = rootView;
      this.loadingBar = loadingBar;
    }

    @Override
    protected boolean onPreExecute(boolean fromRefresh) {
      loadingBar.showLoading();
      return true;
    }

    @Override
    protected VodPrograms doInBackground() throws NotFoundException, ConnectionException, ParserException {
      VodPrograms vodPrograms = null;
      try {
        String s = HttpDataService.getRemoteData(feedUrl);
        vodPrograms = (VodPrograms) CommonParser.parseFromString(s, new VodPrograms());
      } catch (Exception e) {
        e.printStackTrace();
      }
      return vodPrograms;
    }

    @Override
    protected void onError(TaskError error, boolean fromRefresh) {
      this.loadingBar.showError(getString(R.string.NO_VOD_PROGRAMS));
    }

    @Override
    protected void onPostExecute(VodPrograms vodPrograms, boolean fromRefresh) {
      // Focus is read before the loading bar is hidden and passed on as isTag.
      boolean isTag = rootView.hasFocus();
      loadingBar.hide();
      // An empty or missing program list shows the same message as onError.
      if (vodPrograms == null || vodPrograms.getPrograms() == null || vodPrograms.getPrograms().length == 0) {
        loadingBar.showError(getString(R.string.NO_VOD_PROGRAMS));
        return;
      }
      refreshVodPrograms(vodPrograms, rootView, cid, isTag);
    }
  }
}
