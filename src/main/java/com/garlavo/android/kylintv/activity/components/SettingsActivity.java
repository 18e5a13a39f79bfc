/*
 * Builds and drives a TV-style settings screen: a strip of top-level rows (account, subscribed
 * filter, language, terms, FAQ, contact), where the highlighted row shows a content pane of
 * sub-options. D-pad left/right moves the highlight between visible rows, up/down is passed to the
 * highlighted row's ContentEventsListener to move a cursor over its sub-options, and center/enter
 * clicks. Touch goes through one GestureDetector per row or option: press highlights and tap
 * clicks. Each sub-option group keeps two pointers, a checked holder for the cursor and a current
 * holder for the value in effect, and a click makes the cursor current. Applying a new value saves
 * it through SettingsUtil, announces it through KylinTvReceiver and, except for the subscribed
 * filter, finishes the screen.
 */
package com.garlavo.android.kylintv.activity.components;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlavo.android.common.components.AbstractGestureDetector;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.common.util.Log;
import com.garlavo.android.common.util.ResourceUtil;
import com.garlavo.android.common.util.StringUtil;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.kylintv.util.LocalManageUtil;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.tablet.kylintv.R;

import java.util.ArrayList;

/**
 * Receiver callbacks switch the account row to logout after a sign-in and close the screen when
 * the session becomes invalid while signed out.
 */
public class SettingsActivity extends BaseActivity implements KylinTvReceiver.AccountEventsListener
{
  /**
   * Used both as the request code and as the result code that counts as a successful sign-in in
   * onActivityResult.
   */
  private static final int REQUEST_CODE_LOGIN = 1;

  /**
   * Row ids, stored in ItemHolder.id and matched by onChecked, onClicked and setVisibility; the
   * account row moves between ID_LOGIN and ID_LOGOUT through ItemHolder.reset.
   */
  private static final int ID_LOGOUT = 1;
  private static final int ID_LOGIN = 2;
  private static final int ID_REGION = 3;
  private static final int ID_SUBSCRIBED = 4;
  private static final int ID_LANGUAGE = 5;
  private static final int ID_TOS = 6;
  private static final int ID_FAQ = 7;
  private static final int ID_CONTACT = 8;

  /**
   * The login and logout sets share icons and differ only in id and title, so reset on the same
   * row swaps its behaviour without inflating a new view.
   */
  private static final ItemResources RES_LOGOUT = new ItemResources(ID_LOGOUT, R.drawable.settings_icon_login, R.drawable.settings_icon_login_sel, R.string.SETTINGS_TITLE_LOGOUT);
  private static final ItemResources RES_LOGIN = new ItemResources(ID_LOGIN, R.drawable.settings_icon_login, R.drawable.settings_icon_login_sel, R.string.SETTINGS_TITLE_LOGIN);

  private static final ItemResources RES_SUBSCRIBED = new ItemResources(ID_SUBSCRIBED, R.drawable.settings_icon_subscribed, R.drawable.settings_icon_subscribed_sel, R.string.SETTINGS_TITLE_SUBSCRIBED);
  private static final ItemResources RES_LANGUAGE = new ItemResources(ID_LANGUAGE, R.drawable.settings_icon_language, R.drawable.settings_icon_language_sel, R.string.SETTINGS_TITLE_LANGUAGES);
  private static final ItemResources RES_TOS = new ItemResources(ID_TOS, R.drawable.settings_service_terms, R.drawable.settings_service_terms_sel, R.string.SETTINGS_TITLE_TOS);
  private static final ItemResources RES_FAQ = new ItemResources(ID_FAQ, R.drawable.settings_icon_faq, R.drawable.settings_icon_faq_sel, R.string.SETTINGS_TITLE_FAQ);
  private static final ItemResources RES_CONTACT = new ItemResources(ID_CONTACT, R.drawable.settings_icon_tos, R.drawable.settings_icon_tos_sel, R.string.SETTINGS_TITLE_CONTACT);

  /**
   * String.split takes a regex, so the pipe is escaped to be literal; "en|zh" splits to "en" and
   * "zh".
   */
  private static final String SPLIT_REG = "\\|";

  private String signInPage;
  /**
   * Pipe-separated language codes; when null the language row gets no options and no content
   * listener.
   */
  private String supportLanguages;
  private String contactPage;

  private KylinTvReceiver mKylinTvReceiver;
  private CustomData.Account mAccount;
  private ViewGroup mContainer;
  /**
   * Key that last went down; onKeyUp clicks only when the same key went down while this screen was
   * active, and the value is cleared on create and resume.
   */
  private int mDownKeyCode;

  private ItemHolder mAccountHolder;

  private View mAccountContent;
  private TextView mAccountTenant;
  private TextView mAccountUserName;

  /**
   * Top-level rows in display order; addItem makes each holder's index equal its position here,
   * which left/right navigation relies on.
   */
  private ArrayList<ItemHolder> mItemHolders;
  private ArrayList<RegionItemHolder> mRegionItemHolders;
  private ArrayList<SubscribedItemHolder> mSubscribedItemHolders;
  private ArrayList<LanguageItemHolder> mLanguageItemHolders;

  /**
   * Highlighted row, or null until checkFirst finds a visible one; the activity's own key handling
   * works only while it is set.
   */
  private ItemHolder mCheckedHolder;
  /**
   * Cursor position inside each option group, moved by up/down or touch.
   */
  private RegionItemHolder mCheckedRegionItemHolder;
  private SubscribedItemHolder mCheckedSubscribedItemHolder;
  private LanguageItemHolder mCheckedLanguageHolder;

  /**
   * Value currently in effect for each group; it differs from the cursor while the user browses
   * and is replaced only when an option is clicked.
   */
  private RegionItemHolder mCurrentRegionItemHolder;
  private SubscribedItemHolder mCurrentSubscribedItemHolder;
  private LanguageItemHolder mCurrentLanguageHolder;

  @Override
  protected void onCreate()
  {
    mDownKeyCode = 0;
    // Shared account object, also cleared by LogoutTask.
    mAccount = ((CustomData)getCustomData()).account;
    mItemHolders = new ArrayList<ItemHolder>();
    mRegionItemHolders = new ArrayList<RegionItemHolder>();
    mSubscribedItemHolders = new ArrayList<SubscribedItemHolder>();
    mLanguageItemHolders = new ArrayList<LanguageItemHolder>();
    // Registered before the views exist and unregistered in onDestroy, so the receiver lives
    // exactly as long as the activity.
    KylinTvReceiver.register(this, mKylinTvReceiver = new KylinTvReceiver(this));

    setContentView(R.layout.page_settings);
    Log.i("langdebug", ""+ LocalManageUtil.getSystemLocale(this).getDisplayLanguage());
    Log.i("langdebug2", "" + SettingsUtil.getLanguage(this));
    // Must follow setContentView because initComponents looks up views in that layout.
    initComponents();
  }

  @Override
  protected void onResume()
  {
    // A release whose press happened before the screen came back, for example on the sign-in page,
    // is then not taken as a click.
    mDownKeyCode = 0;
    super.onResume();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    KylinTvReceiver.unregister(this, mKylinTvReceiver);
  }

  /**
   * Up/down go to the highlighted row's content; left/right are consumed even when no visible row
   * lies that way, so the highlight stops at the ends. Other keys, or any key with no highlighted
   * row, go to the base class.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean handled;

    mDownKeyCode = keyCode;
    if (mCheckedHolder != null)
    {
      switch (keyCode)
      {
        case KeyEvent.KEYCODE_DPAD_UP:
          handled = true;
          mCheckedHolder.performSelectContent(true);
          return handled;

        case KeyEvent.KEYCODE_DPAD_DOWN:
          handled = true;
          mCheckedHolder.performSelectContent(false);
          return handled;

        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          // move to the nearest visible item in the pressed direction
          int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
          // With rows 0 to 5 and row 1 GONE, RIGHT from row 0 skips 1 and checks row 2; LEFT from
          // row 0 gives -1, the loop never runs and the key is still consumed.
          int index = mCheckedHolder.index + step;
          int count = mItemHolders.size();

          while (index >= 0 && index < count)
          {
            ItemHolder itemHolder = mItemHolders.get(index);

            if (itemHolder.visibility == View.VISIBLE)
            {
              handled = true;
              itemHolder.performChecked();
              return handled;
            }
            else
              index += step;
          }
          handled = true;
          return handled;
      }
    }

    handled = super.onKeyDown(keyCode, event);
    return handled;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    boolean handled;

    // Debug keys are offered to MainActivity on every release, before the click check.
    MainActivity.interceptDebugKeyEvent(this, event);

    // Requires the matching press recorded by onKeyDown and a highlighted row.
    if (mDownKeyCode != 0 && mDownKeyCode == keyCode && mCheckedHolder != null)
    {
      switch (keyCode)
      {
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
          handled = true;
          // Rows with a content listener click their cursor option, for example opening the
          // language dialog; other rows run their own click action.
          if (mCheckedHolder.mContentEventsListener != null)
            mCheckedHolder.mContentEventsListener.onClicked();
          else
            mCheckedHolder.performClicked();
          return handled;
      }
    }

    handled = super.onKeyUp(keyCode, event);

    return handled;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Only a result equal to 1 from the sign-in page closes settings; any other result shows the
    // row strip again, which was hidden when sign-in started.
    if (requestCode == REQUEST_CODE_LOGIN && resultCode == REQUEST_CODE_LOGIN)
    {
      finishThoroughly();
    }
    else
      show();
  }

  @Override
  public void onSignIn()
  {
    // Switches the account row to logout, hides any region row, shows the subscribed row and fills
    // in the account details; setVisibility may move the highlight.
    if (mAccount.hasSignIn())
    {
      mAccountHolder.reset(RES_LOGOUT);
      setVisibility(ID_REGION, View.GONE);
      setVisibility(ID_SUBSCRIBED, View.VISIBLE);

      mAccountContent.setVisibility(View.VISIBLE);
      resetAccount();
    }
  }

  @Override
  public void onLogout()
  {
  }

  @Override
  public void onSessionInvalid()
  {
    // Closes only when the shared account is really signed out.
    if (!mAccount.hasSignIn())
      finishThoroughly();
  }

  /**
   * Callers treat -1 as no string resource with that name.
   */
  private static int getStringResource(String packageName, String name)
  {

    return ResourceUtil.getResourceIdByName(packageName, "string", name);

  }

  /**
   * Briefly making the item focusable and focusing it makes the enclosing ScrollView scroll it
   * into view; focusability is then removed so D-pad focus does not stay on the option.
   */
  private static void adjustScrollY(View item)
  {
    item.setFocusable(true);
    item.requestFocusFromTouch();
    item.setFocusable(false);
  }

  private void initComponents()
  {
    TextView mVersionText = (TextView) findViewById(R.id.txtVersion);
    // Stays as the shown version when the package lookup throws, since the exception is ignored.
    String versionStr = "UNKOWN";

    try
    {
      PackageManager packageManager = getPackageManager();
      String packageName = getPackageName();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      versionStr = packageInfo.versionName;
    }
    catch (Exception e)
    {
    }

    // Puts the version into the ${version} placeholder, then renders the text as HTML.
    mVersionText.setText(Html.fromHtml(getApplicationContext().getResources().getString(R.string.SETTINGS_VERSION_PREFIX).replace("${version}", versionStr)));

    mContainer = (ViewGroup)findViewById(R.id.container);

    boolean hasSignIn = mAccount.hasSignIn();

    // The account row is added first, so its index is 0.
    mAccountHolder = hasSignIn ? addItem(RES_LOGOUT) : addItem(RES_LOGIN);

    // Inflated with the container for layout params but not attached; it is added after its
    // visibility is set.
    View item = getLayoutInflater().inflate(R.layout.item_settings_sub_account, mAccountHolder.contentContainer, false);
    mAccountContent = item;
    mAccountTenant = (TextView)item.findViewById(R.id.tenant);
    mAccountUserName = (TextView)item.findViewById(R.id.username);

    if (hasSignIn)
    {
      resetAccount();
      mAccountContent.setVisibility(View.VISIBLE);
    }
    else
      mAccountContent.setVisibility(View.GONE);

    mAccountHolder.contentContainer.addView(item);


    // Two options: index 0 stands for subscribed only, index 1 for all; the one equal to the
    // stored setting becomes current.
    ItemHolder subscribedHolder = addItem(RES_SUBSCRIBED);
    boolean isSubscribedOnly = SettingsUtil.isSubscribedOnly(this);

    addSubscribedItem(subscribedHolder, 0, isSubscribedOnly, true, R.string.SETTINGS_TITLE_SUBSCRIBED_ONLY);
    addSubscribedItem(subscribedHolder, 1, isSubscribedOnly, false, R.string.SETTINGS_TITLE_SUBSCRIBED_ALL);

    if (mCurrentRegionItemHolder != null)
      checkSubscribed(mCurrentSubscribedItemHolder.index);

    subscribedHolder.mContentEventsListener = new SubscribedContentEventsListener();

    ItemHolder languageHolder = addItem(RES_LANGUAGE);

    if (supportLanguages != null)
    {
      // Blank entries are skipped, as are codes without a LANGUAGE_NAME_ string; index counts only
      // added options, so "en| |xx|zh" with no entry for xx gives en at 0 and zh at 1, matching
      // their positions in mLanguageItemHolders.
      String[] languages = supportLanguages.split(SPLIT_REG);
      String packageName = "com.garlavo.android.tablet.kylintv";
      int index = 0;
      int resource;
      String currentLanguage = SettingsUtil.getLanguage(this);

      for (String language : languages)
      {
        if (!StringUtil.isBlankSpace(language))
        {
          resource = getStringResource(packageName, "LANGUAGE_NAME_" + language);

          if (resource != -1)
          {
            item = getLayoutInflater().inflate(R.layout.item_settings_sub_unit, languageHolder.contentContainer, false);
            LanguageItemHolder holder = new LanguageItemHolder(item, index, language, resource);

            // If no option matches the stored language, none is current and none gets the cursor.
            if (language.equals(currentLanguage))
              mCurrentLanguageHolder = holder;

            languageHolder.contentContainer.addView(item);

            mLanguageItemHolders.add(holder);
            index++;
          }
        }
      }

      if (mCurrentLanguageHolder != null)
        checkLanguage(mCurrentLanguageHolder.index);

      languageHolder.mContentEventsListener = new LanguageContentEventsListener();
    }

    addItem(RES_TOS);
    addItem(RES_FAQ);
    addItem(RES_CONTACT);

    // Only one of the region and subscribed rows is shown, chosen by sign-in state; setVisibility
    // leaves rows alone when none carries the id.
    if (mAccount.hasSignIn())
      setVisibility(ID_REGION, View.GONE);
    else
      setVisibility(ID_SUBSCRIBED, View.GONE);

    // Highlights the first visible row once every row exists.
    checkFirst();
  }


  /**
   * The index is the list size before adding, which keeps index equal to position; reset sets id,
   * icons and titles.
   */
  private ItemHolder addItem(ItemResources itemResources)
  {
    View item = getLayoutInflater().inflate(R.layout.item_settings_unit, mContainer, false);
    ItemHolder holder = new ItemHolder(item, mItemHolders.size());
    holder.reset(itemResources);
    mContainer.addView(item);
    mItemHolders.add(holder);
    return holder;
  }

  /**
   * isSubscribedOnly_Settings is the stored value and isSubscribedOnly_Holder the value this
   * option stands for; when they match the option becomes current.
   */
  private void addSubscribedItem(ItemHolder subscribedHolder, int index, boolean isSubscribedOnly_Settings, boolean isSubscribedOnly_Holder, int name)
  {
    View item = getLayoutInflater().inflate(R.layout.item_settings_sub_unit, subscribedHolder.contentContainer, false);

    SubscribedItemHolder holder = new SubscribedItemHolder(item, index, isSubscribedOnly_Holder, name);

    if (isSubscribedOnly_Holder == isSubscribedOnly_Settings)
      mCurrentSubscribedItemHolder = holder;

    subscribedHolder.contentContainer.addView(item);
    mSubscribedItemHolders.add(holder);
  }

  /**
   * Ignores out-of-range indexes and rows that are not VISIBLE, and does nothing when the row is
   * already highlighted; it never calls onChecked, which performChecked does.
   */
  private void check(int index)
  {
    if (index >= 0 && index < mItemHolders.size())
    {
      ItemHolder holder = mItemHolders.get(index);

      if (holder.visibility == View.VISIBLE)
      {
        if (mCheckedHolder != null)
        {
          if (mCheckedHolder == holder)
            return;
          else
            mCheckedHolder.setChecked(false);
        }

        mCheckedHolder = holder;
        holder.setChecked(true);
      }
    }
  }

  /**
   * When no row is visible the highlight is left as it was.
   */
  private void checkFirst()
  {
    for (ItemHolder itemHolder : mItemHolders)
    {
      if (itemHolder.visibility == View.VISIBLE)
      {
        check(itemHolder.index);
        break;
      }
    }
  }

  /**
   * Changes only the first row with the id; the highlight is recomputed only when the row passes
   * between VISIBLE and not VISIBLE, so GONE to INVISIBLE causes no reset.
   */
  private void setVisibility(int id, int visibility)
  {
    boolean resetCheck = false;

    for (ItemHolder itemHolder : mItemHolders)
    {
      if (itemHolder.id == id)
      {
        resetCheck = (itemHolder.visibility == View.VISIBLE) != (visibility == View.VISIBLE);
        itemHolder.setVisibility(visibility);
        break;
      }
    }

    if (resetCheck)
      checkFirst();
  }

  /**
   * Moves the region cursor, unmarking the old option first; each setChecked scrolls its item into
   * view, so the new option is scrolled to last, and checking the same option again only scrolls
   * it into view.
   */
  private void checkRegion(int index)
  {
    if (index >= 0 && index < mRegionItemHolders.size())
    {
      RegionItemHolder holder = mRegionItemHolders.get(index);

      if (mCheckedRegionItemHolder != null)
      {
        if (mCheckedRegionItemHolder == holder)
        {
          adjustScrollY(holder.item);
          return;
        }
        else
          mCheckedRegionItemHolder.setChecked(false);
      }

      mCheckedRegionItemHolder = holder;
      holder.setChecked(true);
    }
  }

  /**
   * Same cursor rules as checkRegion, for the subscribed options.
   */
  private void checkSubscribed(int index)
  {
    if (index >= 0 && index < mSubscribedItemHolders.size())
    {
      SubscribedItemHolder holder = mSubscribedItemHolders.get(index);

      if (mCheckedSubscribedItemHolder != null)
      {
        if (mCheckedSubscribedItemHolder == holder)
        {
          adjustScrollY(holder.item);
          return;
        }
        else
          mCheckedSubscribedItemHolder.setChecked(false);
      }

      mCheckedSubscribedItemHolder = holder;
      holder.setChecked(true);
    }
  }

  /**
   * Same cursor rules as checkRegion, for the language options.
   */
  private void checkLanguage(int index)
  {
    if (index >= 0 && index < mLanguageItemHolders.size())
    {
      LanguageItemHolder holder = mLanguageItemHolders.get(index);

      if (mCheckedLanguageHolder != null)
      {
        if (mCheckedLanguageHolder == holder)
        {
          adjustScrollY(holder.item);
          return;
        }
        else
          mCheckedLanguageHolder.setChecked(false);
      }

      mCheckedLanguageHolder = holder;
      holder.setChecked(true);
    }
  }

  /**
   * On highlighting a row, its content pane puts the cursor back on the value in effect; the
   * account row shows its details only in the logout state.
   */
  private void onChecked(ItemHolder holder)
  {
    switch (holder.id)
    {
      case ID_LOGOUT:
        mAccountContent.setVisibility(View.VISIBLE);
        break;

      case ID_LOGIN:
        mAccountContent.setVisibility(View.GONE);
        break;

      case ID_REGION:
        checkRegion(mCurrentRegionItemHolder.index);
        break;

      case ID_SUBSCRIBED:
        checkSubscribed(mCurrentSubscribedItemHolder.index);
        break;

      // Guarded because no language option may match the stored language.
      case ID_LANGUAGE:
        if (mCurrentLanguageHolder != null)
          checkLanguage(mCurrentLanguageHolder.index);

        break;
    }
  }

  /**
   * Rows with option groups have no case here; their clicks arrive through their content
   * listeners.
   */
  private void onClicked(ItemHolder holder)
  {
    switch (holder.id)
    {
      case ID_LOGOUT:
        new LogoutTask().execute();
        break;

      case ID_LOGIN:
        // The row strip is hidden while the sign-in page runs; onActivityResult shows it again
        // unless sign-in succeeded.
        hide();
        Bundle extras = new Bundle();
        extras.putBoolean(Extras.key(CONSTANT.K.SIGN_IN.TRANSLUCENT), true);
        // the sign-in result is handled in onActivityResult
        startActivityForResult(signInPage, extras, REQUEST_CODE_LOGIN);
        break;

      case ID_TOS:
        // The browser language code from the app's string resources fills the lang parameter of
        // the configured URL.
        String languageBrowser = getApplicationContext().getResources().getString(R.string.LANGUAGE_BROWSER);
        {
          Intent intent = new Intent(this, WebviewActivity.class);
          intent.putExtra("webview_url", getConfigManager().getValue("tosURL", null, new String[][]{{"lang", languageBrowser}}));
          startActivity(intent);
          break;
        }

      case ID_FAQ:
        String languageBrowser2 = getApplicationContext().getResources().getString(R.string.LANGUAGE_BROWSER);
        {
          Intent intent = new Intent(this, WebviewActivity.class);
          intent.putExtra("webview_url", getConfigManager().getValue("androidFaqURL", null, new String[][]{{"lang", languageBrowser2}}));
          startActivity(intent);
          break;
        }

      case ID_CONTACT:
        if ("kylintv".equals("tvkylintv"))
        {
          Bundle extrasContactUs = new Bundle();
          extrasContactUs.putBoolean(Extras.key(CONSTANT.K.SIGN_IN.TRANSLUCENT), true);
          startActivity(contactPage, extrasContactUs);
        }
        else
        {
          Intent intent = new Intent(this, WebviewActivity.class);
          intent.putExtra("webview_url", "https://support.example/contact_us");
          startActivity(intent);
        }

        break;
    }
  }

  private void show()
  {
    mContainer.setVisibility(View.VISIBLE);
  }

  private void hide()
  {
    mContainer.setVisibility(View.GONE);
  }

  /**
   * The tenant text is the region name looked up by the account's region code; signed out, no code
   * or an unknown code leaves it null, while the user name is set in every case.
   */
  private void resetAccount()
  {
    String regionText = null;

    if (mAccount.hasSignIn())
    {
      String regionCode = mAccount.getRegion();

      if (regionCode != null)
      {
        CustomData.Region region = ((CustomData)getCustomData()).tenantInfo.get(regionCode);
        if (region != null)
          regionText = region.name;
      }
    }

    mAccountTenant.setText(regionText);
    mAccountUserName.setText(mAccount.getUserName());
  }

  /**
   * Fixed resource set for one row; reset copies the id into the row holder.
   */
  private static class ItemResources
  {
    public final int id;
    public final int icon;
    public final int icon_sel;
    public final int title;

    public ItemResources(int id, int icon, int icon_sel, int title)
    {
      this.id = id;
      this.icon = icon;
      this.icon_sel = icon_sel;
      this.title = title;
    }
  }

  /**
   * One top-level row: the plain icon and title show while not highlighted, and the _sel pair plus
   * the content pane while highlighted. visibility mirrors the view's visibility so navigation can
   * skip hidden rows.
   */
  private class ItemHolder extends AbstractGestureDetector implements View.OnTouchListener
  {
    public final int index;
    public final View item;
    public final View icon;
    public final View icon_sel;
    public final TextView title;
    public final TextView title_sel;
    public final ViewGroup contentContainer;
    public final ScrollView contentScroll;
    private final GestureDetector gestureDetector;

    public int id;
    public int visibility;
    private ContentEventsListener mContentEventsListener;

    public ItemHolder(View item, int index)
    {
      this.index = index;
      // Starts from the visibility of the inflated layout.
      this.visibility = item.getVisibility();
      this.item = item;
      this.icon = item.findViewById(com.garlavo.android.R.id.icon);
      this.icon_sel = item.findViewById(R.id.icon_sel);
      this.title = (TextView)item.findViewById(com.garlavo.android.R.id.title);
      this.title_sel = (TextView)item.findViewById(R.id.title_sel);
      this.contentContainer = (ViewGroup)item.findViewById(R.id.contentContainer);
      this.contentScroll = (ScrollView)item.findViewById(R.id.contentScroll);
      // The pane is kept unfocusable so D-pad keys stay with the activity's key handling.
      this.contentScroll.setFocusable(false);

      gestureDetector = new GestureDetector(SettingsActivity.this, this);
      item.setOnTouchListener(this);
    }

    /**
     * Changing id changes what onChecked and onClicked do for this row; both titles get the same
     * text.
     */
    public void reset(ItemResources itemResources)
    {
      id = itemResources.id;

      icon.setBackgroundResource(itemResources.icon);
      icon_sel.setBackgroundResource(itemResources.icon_sel);

      title.setText(getApplicationContext().getResources().getString(itemResources.title));
      title_sel.setText(getApplicationContext().getResources().getString(itemResources.title));
    }

    /**
     * checked true shows icon_sel, title_sel and the content pane and hides the plain pair; false
     * does the reverse.
     */
    public void setChecked(boolean checked)
    {
      int visibility;
      int visibility_sel;

      if (checked)
      {
        visibility = View.GONE;
        visibility_sel = View.VISIBLE;
      }
      else
      {
        visibility = View.VISIBLE;
        visibility_sel = View.GONE;
      }

      icon.setVisibility(visibility);
      icon_sel.setVisibility(visibility_sel);

      title.setVisibility(visibility);
      title_sel.setVisibility(visibility_sel);

      contentScroll.setVisibility(visibility_sel);
    }

    /**
     * Rows must be hidden or shown here so the visibility field stays in step with the view.
     */
    public void setVisibility(int visibility)
    {
      item.setVisibility(this.visibility = visibility);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      return gestureDetector.onTouchEvent(event);
    }

    /**
     * Highlights as soon as the finger goes down; returning true keeps the detector receiving the
     * rest of the gesture so a tap can follow.
     */
    @Override
    public boolean onDown(MotionEvent event)
    {
      performChecked();
      return true;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
      performClicked();
      return true;
    }

    /**
     * The click sound plays on every press, but check and onChecked run only when another row was
     * highlighted.
     */
    public void performChecked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);

      if (mCheckedHolder != this)
      {
        check(index);
        onChecked(this);
      }
    }

    public void performClicked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);

      onClicked(this);
    }

    /**
     * Rows without a content listener ignore up and down.
     */
    public void performSelectContent(boolean up)
    {
      if (mContentEventsListener != null)
        mContentEventsListener.onKeyEvent(up);
    }
  }

  /**
   * One region option; pressing does nothing by itself, while a tap moves the cursor and applies
   * the region.
   */
  private class RegionItemHolder extends AbstractGestureDetector implements View.OnTouchListener
  {
    public final int index;
    public final String regionCode;

    private final View item;
    private final View indicator;
    private final GestureDetector gestureDetector;

    public RegionItemHolder(View item, int index, String regionCode, String name)
    {
      this.index = index;
      this.regionCode = regionCode;
      this.item = item;
      this.indicator = item.findViewById(R.id.indicator);

      gestureDetector = new GestureDetector(SettingsActivity.this, this);
      ((TextView)item.findViewById(R.id.name)).setText(name);

      item.setOnTouchListener(this);
    }

    /**
     * INVISIBLE keeps the indicator's space, so the name does not shift between states.
     */
    public void setChecked(boolean checked)
    {
      indicator.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
      adjustScrollY(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
      return true;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
      performChecked();
      performClicked();
      return true;
    }

    public void performChecked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);
      checkRegion(index);
    }

    /**
     * Applies only a different region: stores it, updates the shared data, announces the change
     * and closes the screen; tapping the current region only plays the sound.
     */
    public void performClicked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);

      if (mCurrentRegionItemHolder != this)
      {
        mCurrentRegionItemHolder = this;

        SettingsUtil.setRegion(SettingsActivity.this, regionCode);
        ((CustomData)getCustomData()).setCurrentRegion(regionCode);
        KylinTvReceiver.fireRegionChanged(SettingsActivity.this);

        finishThoroughly();
      }
    }
  }

  /**
   * One subscribed-filter option; a tap moves the cursor and applies it.
   */
  private class SubscribedItemHolder extends AbstractGestureDetector implements View.OnTouchListener
  {
    public final int index;
    public final boolean isSubscribedOnly;

    private final View item;
    private final View indicator;
    private final GestureDetector gestureDetector;

    public SubscribedItemHolder(View item, int index, boolean isSubscribedOnly, int name)
    {
      this.index = index;
      this.isSubscribedOnly = isSubscribedOnly;
      this.item = item;
      this.indicator = item.findViewById(R.id.indicator);

      gestureDetector = new GestureDetector(SettingsActivity.this, this);
      ((TextView)item.findViewById(R.id.name)).setText(name);

      item.setOnTouchListener(this);
    }

    public void setChecked(boolean checked)
    {
      indicator.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
      adjustScrollY(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
      return true;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
      performChecked();
      performClicked();
      return true;
    }

    public void performChecked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);
      checkSubscribed(index);
    }

    /**
     * Saves and announces the filter but leaves the screen open.
     */
    public void performClicked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);

      if (mCurrentSubscribedItemHolder != this)
      {
        mCurrentSubscribedItemHolder = this;

        SettingsUtil.setIsSubscribedOnly(SettingsActivity.this, isSubscribedOnly);
        KylinTvReceiver.fireSubscribedOnlyChanged(SettingsActivity.this);
      }
    }
  }

  /**
   * One language option; applying it asks for confirmation first.
   */
  private class LanguageItemHolder extends AbstractGestureDetector implements View.OnTouchListener
  {
    public final int index;
    public final String language;
    private final View item;
    private final View indicator;
    private final GestureDetector gestureDetector;

    public LanguageItemHolder(View item, int index, String language, int name)
    {
      this.index = index;
      this.language = language;
      this.item = item;
      this.indicator = item.findViewById(R.id.indicator);

      gestureDetector = new GestureDetector(SettingsActivity.this, this);
      ((TextView)item.findViewById(R.id.name)).setText(name);

      item.setOnTouchListener(this);
    }

    public void setChecked(boolean checked)
    {
      indicator.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
      adjustScrollY(item);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
      return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event)
    {
      return true;
    }

    @Override
    public void onShowPress(MotionEvent event)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event)
    {
      performChecked();
      performClicked();
      return true;
    }

    public void performChecked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);
      checkLanguage(index);
    }

    public void performClicked()
    {
      item.playSoundEffect(SoundEffectConstants.CLICK);

      // This row becomes the current language only when the dialog's OK confirms it.
      if (mCurrentLanguageHolder != this)
      {
        showDialog();
      }
    }

    // asks before switching the application language
    private void showDialog()
    {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SettingsActivity.this);

      alertBuilder.setTitle(getApplicationContext().getResources().getString(R.string.LANGUAGE_DLG_TITLE));
      alertBuilder.setMessage(getApplicationContext().getResources().getString(R.string.LANGUAGE_DLG_MESSAGE));

      alertBuilder.setPositiveButton(getApplicationContext().getResources().getString(R.string.LANGUAGE_DLG_OK), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // On OK the option becomes current, the language is stored and applied to the
          // application, and the screen closes; Cancel has no listener and only closes the dialog,
          // leaving the current language as it was.
          mCurrentLanguageHolder = LanguageItemHolder.this;
          SettingsUtil.setLanguage(SettingsActivity.this, language);

          LocalManageUtil.setApplicationLanguage(getApplicationContext());
          // Result code 1 reports the language change to the activity that opened this screen.
          setResult(1);

          finishThoroughly();
        }
      });
      alertBuilder.setNegativeButton(getApplicationContext().getResources().getString(R.string.LANGUAGE_DLG_CANCEL), null);

      alertBuilder.show();
    }
  }

  /**
   * Links a row to its option group: onKeyEvent moves the cursor by one, onClicked applies the
   * cursor option.
   */
  private interface ContentEventsListener
  {
    void onKeyEvent(boolean up);

    void onClicked();
  }

  private class RegionContentEventsListener implements ContentEventsListener
  {

    @Override
    public void onKeyEvent(boolean up)
    {
      if (mCheckedRegionItemHolder != null)
      {
        // Moves one step; at either end, such as up from index 0, nothing happens.
        int index = mCheckedRegionItemHolder.index + (up ? -1 : 1);

        if (index >= 0 && index < mRegionItemHolders.size())
          mRegionItemHolders.get(index).performChecked();
      }
    }

    @Override
    public void onClicked()
    {
      if (mCheckedRegionItemHolder != null)
        mCheckedRegionItemHolder.performClicked();
    }
  }

  /**
   * Up/down and click handling for the subscribed options, with the same bounds as the region
   * listener.
   */
  private class SubscribedContentEventsListener implements ContentEventsListener
  {

    @Override
    public void onKeyEvent(boolean up)
    {
      if (mCheckedSubscribedItemHolder != null)
      {
        int index = mCheckedSubscribedItemHolder.index + (up ? -1 : 1);

        if (index >= 0 && index < mSubscribedItemHolders.size())
          mSubscribedItemHolders.get(index).performChecked();
      }
    }

    @Override
    public void onClicked()
    {
      if (mCheckedSubscribedItemHolder != null)
        mCheckedSubscribedItemHolder.performClicked();
    }
  }

  /**
   * Up/down and click handling for the language options, with the same bounds as the region
   * listener.
   */
  private class LanguageContentEventsListener implements ContentEventsListener
  {

    @Override
    public void onKeyEvent(boolean up)
    {
      if (mCheckedLanguageHolder != null)
      {
        int index = mCheckedLanguageHolder.index + (up ? -1 : 1);

        if (index >= 0 && index < mLanguageItemHolders.size())
          mLanguageItemHolders.get(index).performChecked();
      }
    }

    @Override
    public void onClicked()
    {
      if (mCheckedLanguageHolder != null)
        mCheckedLanguageHolder.performClicked();
    }
  }

  /**
   * Signs out locally in onPreExecute, before the server call: the user is cleared, the account
   * cleared and logout announced. The server call gets the saved token, and both success and error
   * then run end, so the screen shows the logged-out state either way.
   */
  private class LogoutTask extends BaseActivity.Task<Void>
  {
    private String mToken;

    private ProgressDialog mProgressDialog;

    @Override
    protected boolean onPreExecute(boolean refreshing)
    {
      // Read first; the account is cleared right after, and the background call uses this copy.
      mToken = mAccount.getToken();

      SettingsUtil.setUser(SettingsActivity.this, null);
      mAccount.clear(SettingsActivity.this);
      KylinTvReceiver.fireLogout(SettingsActivity.this);

      // Indeterminate is false and cancelable is false, so the user cannot dismiss the dialog
      // while the call runs.
      mProgressDialog = ProgressDialog.show(SettingsActivity.this, null, getApplicationContext().getResources().getString(R.string.SETTINGS_MSG_LOGOUT), false, false, null);
      return true;
    }

    @Override
    protected Void doInBackground() throws NotFoundException, ConnectionException, ParserException
    {
      AuthHelper.doLogout(mToken);
      return null;
    }

    @Override
    protected void onError(TaskError error, boolean refreshing)
    {
      end();
    }

    @Override
    protected void onPostExecute(Void result, boolean refreshing)
    {
      end();
    }

    /**
     * Dismisses the dialog, tells the user, puts the account row back to login with details
     * hidden, then closes the screen.
     */
    private void end()
    {
      mProgressDialog.dismiss();

      try
      {
        Toast.makeText(SettingsActivity.this, R.string.MSG_LOGOUT_SUCCESSFUL, Toast.LENGTH_LONG).show();
      }
      catch (Exception e)
      {
        // a failing toast must not stop the logout
      }

      mAccountHolder.reset(RES_LOGIN);
      mAccountContent.setVisibility(View.GONE);

      finishThoroughly();
    }
  }
}
