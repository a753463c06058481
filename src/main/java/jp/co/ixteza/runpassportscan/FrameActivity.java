/*
 * Hosts the scanning workflow as five pages in a swipe container. Pages send string instructions
 * to onFragmentInteraction, and each one switches the page, updates the shared static session in
 * Api, or drives the bottom "next" button. The session supplies the login, the race steps and the
 * double-check state that are read and written here. Each resume sends an auth check unless one is
 * pending or no login id is stored. Results of that check and of logout come back through
 * onFinished, which can clear the credentials and return to the login screen.
 */
package jp.co.ixteza.runpassportscan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.ixteza.runpassportscan.Api.Api;
import jp.co.ixteza.runpassportscan.Api.ApiCallback;
import jp.co.ixteza.runpassportscan.Api.ApiControl;
import jp.co.ixteza.runpassportscan.ErrorReport.ErrorDialogFragment;
import jp.co.ixteza.runpassportscan.Fragment.HistoryDialogFragment;
import jp.co.ixteza.runpassportscan.Fragment.ViewDcTopFragment;
import jp.co.ixteza.runpassportscan.Fragment.ViewHistoryFragment;
import jp.co.ixteza.runpassportscan.Fragment.ViewInputFragment;
import jp.co.ixteza.runpassportscan.Fragment.ViewQrFragment;
import jp.co.ixteza.runpassportscan.Fragment.ViewResultFragment;
import jp.co.ixteza.runpassportscan.ViewUtil.HoldableViewPager;

public class FrameActivity extends AppCompatActivity implements ApiCallback, FrameOnFragmentInteractionListener {
    /**
     * Instruction ids that pages pass to onFragmentInteraction; its switch matches them by string
     * value, so every constant must keep a distinct value.
     */
    public static final String INSTRUCTION_DIRECT_INPUT = "x_direct_input";
    public static final String INSTRUCTION_MOVE_TO_QR = "move_to_qr_read";
    public static final String INSTRUCTION_MOVE_TO_DOUBLECHECK_BAR = "move_to_dc_bar_read";
    public static final String INSTRUCTION_MOVE_TO_DOUBLECHECK_TOP = "move_to_dc_top";
    public static final String INSTRUCTION_SHOW_RESULT = "show_result";
    public static final String INSTRUCTION_SHOW_RESULT_FROM_HISTORY = "show_result_hist";
    public static final String INSTRUCTION_ENABLE_QR = "enable_qr_read";
    public static final String INSTRUCTION_DISABLE_QR = "disable_qr_read";
    public static final String INSTRUCTION_RELOGIN_TOP = "relogin_top";
    public static final String INSTRUCTION_RETURN_TOP = "return_top";
    /**
     * True while an auth check sent from onResume awaits its answer, so further resumes don't send
     * a second one; onFinished and onPause reset it.
     */
    private boolean mAuthChecking = false;                                          //認証チェック中
    private boolean enableQrButton = false;
    /**
     * Pixel height of the theme's action bar, computed once in onCreate and returned by
     * getActionBarHeight; stays 0 when the theme has no actionBarSize.
     */
    private int actionBarHeight = 0;

    /**
     * Where the next button leads; goNext switches on it and only setNextButton assigns it.
     */
    NextScreen nextScreen;

    /**
     * Page to open on the first onResume, then cleared. While it is non-null,
     * findFragmentByPosition returns null, so instruction handlers skip calls into page fragments.
     */
    private Integer initialPage=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        
        Api._session.activity = this;
        // A log mail address is registered only when the build constant is neither null nor empty.
        if(BuildConfig.USE_MAIL_LOG != null && !BuildConfig.USE_MAIL_LOG.equals(""))
        {
            ErrorDialogFragment.setLogMail(this, BuildConfig.USE_MAIL_LOG);
        }

        //標準のツールバー使用
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //ツールバーのタイトル無効化
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //ツールバーにレース名表示
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        // The built-in title is disabled just above, so the custom toolbar view shows the race
        // name taken from the stored login.
        toolbar_title.setText(Api._session.login.raceName);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);

        ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)lp;
        actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, leaving the height 0;
        // otherwise the dimension is converted, e.g. 56dp at density 3.0 gives 168 px.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        mViewPager.setAdapter(mSectionsPagerAdapter);

        TextView view = findViewById(R.id.nextButton);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext(view);
            }
        });
        // setTextSize(float) uses sp, so the label is 20 sp scaled by LoginActivity.calcFontScale,
        // e.g. a scale of 1.2 gives 24 sp.
        view.setTextSize(LoginActivity.calcFontScale(this) * 20);

        LoginActivity.logoutIfNotLogout(getApplicationContext(), this);
        LoginActivity.ReserveKey(getApplicationContext());

        // Only the first race step decides whether double check is used; without it the first
        // onResume opens the QR page instead of the pager's first page.
        if(!Api._session.login.raceSteps[0].use_double_check){
            //ダブルチェックを使わない場合はQR読み取り画面から開始
            initialPage=HoldableViewPager.VIEW_PAGE_QR;
        }
    }

    /**
     * ボタンイベント
     * @param view
     */
    private void goNext(View view)
    {
        // Turns the current nextScreen into an instruction. ToTop falls to the default branch,
        // which goes to the double-check top when the first race step uses double check and to the
        // QR page otherwise. ToHistory takes the same route and also opens the history dialog.
        switch (nextScreen) {
            case ToNextCodeReader:
                onFragmentInteraction(INSTRUCTION_MOVE_TO_QR);
                break;
            case ToDoubleCheckReader:
                onFragmentInteraction(INSTRUCTION_MOVE_TO_DOUBLECHECK_BAR);
                break;
            case ToHistory:
                {
                    //左側に移動
                    if (Api._session.login.raceSteps[0].use_double_check) {
                        onFragmentInteraction(INSTRUCTION_MOVE_TO_DOUBLECHECK_TOP);
                    } else {
                        onFragmentInteraction(INSTRUCTION_MOVE_TO_QR);
                    }

                    //履歴ダイアログ
                    HistoryDialogFragment historyFragment = new HistoryDialogFragment();
                    // show is given the platform fragment manager from getFragmentManager, not the
                    // support manager that the pager adapter uses.
                    historyFragment.show(getFragmentManager(), "");
                }
                break;
            default:
                if (Api._session.login.raceSteps[0].use_double_check) {
                    onFragmentInteraction(INSTRUCTION_MOVE_TO_DOUBLECHECK_TOP);
                }else{
                    onFragmentInteraction(INSTRUCTION_MOVE_TO_QR);
                }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 機能メニュー作成
        getMenuInflater().inflate( R.menu.menu_select , menu );
        // Each menu title is wrapped in a span over its whole length that draws it at 1.5 times
        // the normal size.
        for (int i = 0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            int end = spanString.length();
            spanString.setSpan(new RelativeSizeSpan(1.5f), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTitle(spanString);
        }

        // Runs after the loop, so this item shows the logged-in user's name at normal size instead
        // of its enlarged resource title.
        MenuItem actionMenuItem = menu.findItem(R.id.action_menu);
        actionMenuItem.setTitle(Api._session.login.userName);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if( id == R.id.action_help ){
            //ヘルプメニュー
            //ブラウザを別途起動
            Uri uri = Uri.parse( getString(R.string.help_url) );
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
            //キーボード隠す
            hideInput();
            return true;
        }
        else if ( id == R.id.action_history){
            //履歴ダイアログ
            HistoryDialogFragment historyFragment = new HistoryDialogFragment();
            historyFragment.show(getFragmentManager(),"");
            return true;
        }
        else if ( id == R.id.action_logout){
            //ログアウトメニュー

            //Alertダイアログでログアウトの確認
            AlertDialog.Builder alertDlg = new AlertDialog.Builder( this , R.style.AskAlertStyle);
            alertDlg.setTitle(R.string.confirm_dlg_title);
            alertDlg.setMessage(R.string.confirm_dlg_msg);
            alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {         //OKの処理
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //キーボード隠す
                    hideInput();

                    //ログアウト
                    ApiControl api = Api.GetInstance();
                    // The logout result comes back through onFinished with COMMAND_IDS_LOGOUT,
                    // which finishes this activity and opens the login screen.
                    api.Logout(FrameActivity.this);

                    //ダブルチェック中の状態をクリア
                    Api._session.doubleCheckInQr = false;
                    Api._session.recentQr = "";
                    Api._session.recentAthleteId = "";

                    LoginActivity.ReserveKey(getApplicationContext());
                }
            });
            alertDlg.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {             //キャンセルの処理
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //何もしない
                }
            });
            AlertDialog dlg = alertDlg.create();
            dlg.show();
            ((TextView)dlg.findViewById(R.id.alertTitle)).setHeight(0);
            ((TextView)dlg.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * キーボード隠す
     */
    public void hideInput(){
        // findViewById returns null when no editText is in the current layout, and then there is
        // no keyboard to hide.
        EditText edit=findViewById(R.id.editText);
        if( edit != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if( imm != null){
                imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onFragmentInteraction(String instructionId) {
        // Ids that match no case are ignored.
        switch(instructionId){
            case INSTRUCTION_DISABLE_QR:
                enableQrButton = false;
                break;
            case INSTRUCTION_ENABLE_QR:
                enableQrButton = true;
                break;
            // Shows a toast and leaves for the login screen at once, with no dialog. RELOGIN_TOP
            // instead clears the credentials and waits for the user's OK.
            case INSTRUCTION_RETURN_TOP:
                Toast.makeText(
                        getBaseContext(),
                        R.string.error_relogin,
                        Toast.LENGTH_LONG).show();
                finish();
                backToLogin();
                break;
            case INSTRUCTION_RELOGIN_TOP:
                unAuthAlert(getString(R.string.confirm_expired));
                break;
            case INSTRUCTION_MOVE_TO_QR:{
                    // The page is selected first and its fragment fetched after. ResumeScan runs
                    // only when the fragment can be reached, which it can't while initialPage is
                    // still pending.
                    mViewPager.setCurrentItem(HoldableViewPager.VIEW_PAGE_QR);
                    ViewQrFragment qf = (ViewQrFragment) mSectionsPagerAdapter.findFragmentByPosition(mViewPager, HoldableViewPager.VIEW_PAGE_QR);
                    if (qf != null) {
                        qf.ResumeScan();
                    }
                }
                break;
            case INSTRUCTION_MOVE_TO_DOUBLECHECK_BAR:
                {
                    // Unlike MOVE_TO_QR, sets the session's double-check flag before opening the
                    // same QR page; the logout handler clears it again.
                    Api._session.doubleCheckInQr=true;
                    mViewPager.setCurrentItem(HoldableViewPager.VIEW_PAGE_QR);
                    ViewQrFragment qf = (ViewQrFragment) mSectionsPagerAdapter.findFragmentByPosition(mViewPager, HoldableViewPager.VIEW_PAGE_QR);
                    if (qf != null) {
                        qf.ResumeScan();
                    }
                }
                break;
            case INSTRUCTION_SHOW_RESULT:
                {
                    // Both result instructions open the same page; only the refreshTitle argument
                    // differs, false here and true for the history case below.
                    mViewPager.setCurrentItem(HoldableViewPager.VIEW_PAGE_RESULT);
                    ViewResultFragment rf = (ViewResultFragment) mSectionsPagerAdapter.findFragmentByPosition(mViewPager, HoldableViewPager.VIEW_PAGE_RESULT);
                    if (rf != null) {
                        rf.refreshTitle(false);
                    }
                }
                break;
            case INSTRUCTION_SHOW_RESULT_FROM_HISTORY:
            {
                mViewPager.setCurrentItem(HoldableViewPager.VIEW_PAGE_RESULT);
                ViewResultFragment rf = (ViewResultFragment) mSectionsPagerAdapter.findFragmentByPosition(mViewPager, HoldableViewPager.VIEW_PAGE_RESULT);
                if (rf != null) {
                    rf.refreshTitle(true);
                }
            }
            break;
            case INSTRUCTION_MOVE_TO_DOUBLECHECK_TOP:
                {
                    // Hides the next button and sets its destination to ToTop; the label and color
                    // arguments of 0 are not read when hiding.
                    setNextButton(false, NextScreen.ToTop,0,0);
                    mViewPager.setCurrentItem(HoldableViewPager.VIEW_PAGE_DC_TOP);
                    ViewDcTopFragment rf = (ViewDcTopFragment) mSectionsPagerAdapter.findFragmentByPosition(mViewPager, HoldableViewPager.VIEW_PAGE_DC_TOP);
                    rf.refreshTitle( false );
                }
                break;
            case INSTRUCTION_DIRECT_INPUT:
                {
                    mViewPager.setCurrentItem(HoldableViewPager.VIEW_PAGE_DIRECT_INPUT);
                    ViewInputFragment rf = (ViewInputFragment) mSectionsPagerAdapter.findFragmentByPosition(mViewPager, HoldableViewPager.VIEW_PAGE_DIRECT_INPUT);
                    if (rf != null) {
                        rf.refreshTitle(false);
                    }
                }
                break;

        }
    }


    private void backToLogin()
    {
        Intent intent = new Intent();
        // Names the login activity by this app's package and that class's canonical name.
        intent.setClassName(getApplicationContext().getPackageName()
                , LoginActivity.class.getCanonicalName());
        startActivity(intent);
    }

    /**
     * When showing, label is a string resource id and color a drawable resource id used as the
     * button background. The holder and button are shown or hidden together, and the destination
     * is stored either way.
     */
    public void setNextButton(boolean showHide,NextScreen nextScreen, int label, int color){
        View holder = findViewById(R.id.nextButtonHolder);
        TextView view = findViewById(R.id.nextButton);
        if (showHide){
            view.setText(label);
            Drawable colorRes = ContextCompat.getDrawable(this, color);
            view.setBackground(colorRes);
            view.setVisibility(View.VISIBLE);
            holder.setVisibility(View.VISIBLE);
        }else{
            view.setVisibility(View.GONE);
            holder.setVisibility(View.GONE);
        }
        this.nextScreen=nextScreen;
    }

    public int getActionBarHeight()
    {
        return actionBarHeight;
    }

    /**
     * 戻るボタンは無視
     * @param event the key event.
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // 入力イベントを取得する
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            // Only the key-down of Back is consumed, so Back never leaves this screen; key-up
            // events and other keys reach the default handling.
            switch ( event.getKeyCode() ) {

                // 戻るボタン(無視)
                case KeyEvent.KEYCODE_BACK:
                    return true;

                // それ以外の場合
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFinished(ApiControl.CommandIds id, boolean sts, String submes) {
        // Handles callbacks for the API commands this activity issues; command ids with no case
        // here change nothing but the pending-check flag.
        switch(id)
        {
            case COMMAND_IDS_CHECK:
                // A failed check shows the server's sub-message and then sends the user back to
                // log in.
                if( !sts ) {
                    //認証エラー
                    unAuthAlert(submes);
                }
                break;
            case COMMAND_IDS_LOGOUT:
                finish();
                backToLogin();
                break;
            case COMMAND_IDS_UNAUTH:
                // When the server gives no message, the expired-session text is shown instead.
                if( submes == null)
                {
                    //認証エラー
                    submes = getString(R.string.confirm_expired);
                }
                unAuthAlert(submes);

                break;
        }
        // Cleared after every callback, whatever its command, so the next onResume may start a new
        // check.
        mAuthChecking = false;
    }

    /**
     * 認証解除メッセージ
     * @param submes
     */
    public void unAuthAlert(String submes)
    {
        // The credentials are cleared before the dialog appears; the activity finishes and the
        // login screen opens only when OK is pressed.
        Api._session.login.login_id = "";
        Api._session.login.authorizedKey = "";
        LoginActivity.ReserveKey(getApplicationContext());

        //Alertダイアログで認証解除を通知
        AlertDialog.Builder alertDlg = new AlertDialog.Builder( this , R.style.AskAlertStyle);
        alertDlg.setTitle(R.string.confirm_dlg_title);
        alertDlg.setMessage(submes);
        alertDlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {         //OKの処理
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
                backToLogin();
            }
        });
        AlertDialog dlg = alertDlg.create();
        dlg.show();

        ((TextView)dlg.findViewById(R.id.alertTitle)).setHeight(0);
        ((TextView)dlg.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Reset on pause so the next resume sends a fresh check even if the earlier answer never
        // arrived.
        mAuthChecking=false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The start page is applied here, not in onCreate, and cleared once used, so later resumes
        // keep the current page and findFragmentByPosition starts returning fragments.
        if(initialPage != null){
            mViewPager.setCurrentItem(initialPage);
            initialPage=null;
        }
        // No check is sent while one is pending or when no login id is stored.
        if (mAuthChecking || Api._session.login.login_id==null || Api._session.login.login_id=="")
        {
            //do nothing
            return;
        }

        // Marked pending before the request, so a resume that happens before onFinished skips the
        // check.
        mAuthChecking=true;
        //認証処理
        ApiControl api = Api.GetInstance();
        api.Check(this);
    }

    /**
     * Targets of the next button; ToTop has no own case in goNext and is handled by its default
     * branch.
     */
    public enum NextScreen{
        ToTop,
        ToNextCodeReader,
        ToDoubleCheckReader,
        ToHistory
    }

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private HoldableViewPager mViewPager;

    /**
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates the fragment for a page constant from HoldableViewPager; a position matching no
         * case yields null.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment item = null;

            switch(position)
            {
                case HoldableViewPager.VIEW_PAGE_DC_TOP:
                    item = ViewDcTopFragment.newInstance();
                    break;
                case HoldableViewPager.VIEW_PAGE_QR:
                    item = ViewQrFragment.newInstance();
                    break;
                case HoldableViewPager.VIEW_PAGE_HISTORY:
                    item = ViewHistoryFragment.newInstance();
                    break;
                case HoldableViewPager.VIEW_PAGE_RESULT:
                        item = ViewResultFragment.newInstance();
                    break;
                case HoldableViewPager.VIEW_PAGE_DIRECT_INPUT:
                    item = ViewInputFragment.newInstance();
                    break;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Five pages, one per case in getItem.
            return 5;
        }

        /**
         * FragmentPagerAdapter.instantiateItem returns the fragment the manager already holds for
         * that position, or creates one through getItem. This returns null while the start page is
         * pending.
         */
        public Fragment findFragmentByPosition(ViewPager viewPager, int position) {
            if(initialPage!=null){
                return null;
            }else {
                return (Fragment) instantiateItem(viewPager, position);
            }
        }
    }

}
