package com.zenrivex.jobhub.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.zenrivex.jobhub.R;
import com.zenrivex.jobhub.dao.FavoriteDataHelper;
import com.zenrivex.jobhub.service.JobNotificationBroadcastReceiver;
import com.zenrivex.jobhub.types.Favorite;
import com.zenrivex.jobhub.types.Job;
import com.zenrivex.jobhub.ui.base.BaseActivity;

import java.util.Calendar;

import me.imid.common.data.AppData;
import me.imid.common.views.SmartDrawer;

/**
 * MoreInfoActivity shows detailed information about a job.
 * <p>
 * The user can change the career talk state of the job, set or cancel a reminder for it, and switch
 * between a memo tab and a weibo tab.
 */
public class MoreInfoActivity extends BaseActivity {

    /**
     * Some constants
     */
    private final long TWO_HOUR_MILLIS = 2 * DateUtils.HOUR_IN_MILLIS;
    private static String EXTRA_JOB_STRING = "job_json";

    /**
     * Internal helpers
     */
    private Job mJob;
    private ActionBar mActionBar;
    private FavoriteDataHelper mFavoriteDataHelper = new FavoriteDataHelper();
    /**
     * These formatter strings are read when the activity object is constructed, so AppData must
     * already hold a context by then.
     */
    private String mDateFormatter = AppData.getContext().getString(R.string.main_date_formatter);
    private String mLocationFormatter = AppData.getContext().getString(R.string.main_location_formatter);
    private String reminderDateFormatter = AppData.getContext().getString(
            R.string.more_info_reminder_date_formatter);
    private String reminderTimeFormatter = AppData.getContext().getString(
            R.string.more_info_reminder_time_formatter);
    private String[] careerTalkTypes;
    private Calendar reminderDateCalendar = Calendar.getInstance();
    private Calendar reminderTimeCalendar = Calendar.getInstance();
    private AlarmManager mAlarmManager;
    private FragmentManager mFragmentMananger;
    private boolean isDateSet = false;
    private boolean isTimeSet = false;

    /**
     * UI elements
     */
    private TextView careerTalkTitle;
    private Button careerTalkState;
    private TextView careerTalkLocation;
    private ImageButton viewLocationBtn;
    private TextView careerTalkTime;
    private ImageButton setReminderBtn;
    private SmartDrawer setReminderDrawer;
    private TextView reminderDateText;
    private TextView reminderTimeText;
    private RelativeLayout setReminderDateBtn;
    private RelativeLayout setReminderTimeBtn;
    private Button reminderConfirmBtn;
    private Button reminderCancelBtn;
    private Button tabTextMemo;
    private Button tabTextWeibo;
    private LinearLayout memoContentLayout;
    private LinearLayout weiboContentLayout;
    private MoreInfoMemoFragment memoFrag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);

        // Initialize actionbar and turn on Home button.
        mActionBar = getSupportActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Get reference of AlarmManager, FragmentManager, and
        // MoreInfoMemoFragment
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mFragmentMananger = getSupportFragmentManager();
        // The memo fragment is declared in the layout, so it can only be looked up after
        // setContentView.
        memoFrag = (MoreInfoMemoFragment) mFragmentMananger.findFragmentById(R.id.more_info_memo_fragment);

        // The views must be found before the steps below run, because they write to
        // careerTalkState, the reminder views and viewLocationBtn. setUpViews also loads mJob,
        // which setAlarmViewValue reads without refreshing.
        setUpViews();

        // Career talk types should come from resource and add in
        // getCareerTalkTypes()
        getCareerTalkTypes();

        // Set value of career talk status in the activity
        setCareerTalkStateViewValue();

        // Set value of alarm time and date in the activity
        // Set the view to alarm set or not set
        setAlarmViewValue();

        // View Location button may only appear if the job has location.
        setViewLocatoinViewValue();
    }

    /**
     * Hide the View Location button if the job doesn't have any valid location.
     */
    private void setViewLocatoinViewValue() {
        refreshJob();
        // The button is hidden when the latitude is below 0.1, which covers an unset value of 0.0.
        // For example, 0.05 hides it and 39.9 keeps it.
        if (mJob.getAddress().getAccurate().getLatitude() < 0.1) {
            viewLocationBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Starts MoreInfoActivity for the job given as JSON.
     * 
     * @param jobJson the job serialized as JSON
     */
    public static void startView(String jobJson) {
        Intent intent = new Intent(AppData.getContext(), MoreInfoActivity.class);
        intent.putExtra(EXTRA_JOB_STRING, jobJson);
        // The activity is started from the application context, not from an activity, and Android
        // requires FLAG_ACTIVITY_NEW_TASK in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppData.getContext().startActivity(intent);
    }

    /**
     * Grab career talk types from resource string.xml
     */
    private void getCareerTalkTypes() {
        String career_talk = getResources().getString(R.string.more_info_state_career_talk);
        String submit_resume = getResources().getString(R.string.more_info_state_submit_resume);
        String examination = getResources().getString(R.string.more_info_state_examination);
        String first_interview = getResources().getString(R.string.more_info_state_first_interview);
        String second_interview = getResources().getString(R.string.more_info_state_second_interview);
        String final_interview = getResources().getString(R.string.more_info_state_final_interview);
        // The order of this array is the order shown in the state dialog, and the click index
        // `which` is resolved against it. The chosen text itself, not the index, is stored as the
        // favorite's status.
        careerTalkTypes = new String[] { career_talk, submit_resume, examination, first_interview,
                second_interview, final_interview };
    }

    /**
     * Reloads {@code mJob} from the JSON passed in the intent, with its favorite state from the
     * database.
     */
    private void refreshJob() {
        getJobFromJson();
        mJob.setIsFavorite(mFavoriteDataHelper.query(mJob.getMongoId()) != null);
    }

    /**
     * Show the memo content and hide the weibo content.
     */
    private void setMemoTabVisible() {
        memoContentLayout.setVisibility(View.VISIBLE);
        weiboContentLayout.setVisibility(View.GONE);
    }

    /**
     * Show the weibo content and hide the memo content.
     */
    private void setWeiboTabVisible() {
        memoContentLayout.setVisibility(View.GONE);
        weiboContentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Set text of {@code careerTalkState} according to {@code mJob}
     */
    private void setCareerTalkStateViewValue() {
        refreshJob();
        if (mJob.isFavorite()) {
            Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
            if (favorite.getStatus() != null) {
                careerTalkState.setText(favorite.getStatus());
            } else {
                careerTalkState.setText(getResources().getString(R.string.more_info_state_career_talk));
            }
        } else {
            careerTalkState.setText(getResources().getString(R.string.more_info_state_career_talk));
        }
    }

    /**
     * Set text of {@code reminderDateText} and {@code reminderTimeText} and switch the reminder
     * views depending on whether an alarm is set.
     */
    private void setAlarmViewValue() {
        if (mJob.isSetAlarm()) {
            Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
            if (favorite != null) {
                Favorite.Alarm alarm = favorite.getAlarm();
                if (alarm != null) {
                    reminderDateText.setText(DateFormat.format(reminderDateFormatter, alarm.getTriggerTime()));
                    reminderTimeText.setText(DateFormat.format(reminderTimeFormatter, alarm.getTriggerTime()));
                    // The alarm views are switched only when a favorite with a stored alarm
                    // exists. If isSetAlarm is true but no such record is found, the views are
                    // left as they were.
                    changeViewAlarmSet();
                }
            }
        } else {
            isDateSet = false;
            isTimeSet = false;
            changeViewAlarmNotSet();
        }
    }

    /**
     * Convert {@code Intent.getStringExtra()} to a {@code Job} instance.
     */
    private void getJobFromJson() {
        Intent intent = getIntent();
        String jobJson = intent.getStringExtra(EXTRA_JOB_STRING);
        if (jobJson != null) {
            mJob = new Gson().fromJson(jobJson, Job.class);
        }
    }

    /**
     * Find the views and set up their values and listeners.
     */
    private void setUpViews() {

        refreshJob();

        // Set up careerTalkTitle
        careerTalkTitle = (TextView) findViewById(R.id.more_info_career_talk_title_text);
        careerTalkTitle.setText(mJob.getCompany().getName());

        // Set up careerTalkState
        careerTalkState = (Button) findViewById(R.id.more_info_career_talk_state_text);
        careerTalkState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MoreInfoActivity.this);
                builder.setTitle(getResources().getString(R.string.more_info_state_dialog_title));

                builder.setItems(careerTalkTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshJob();
                        dialog.dismiss();
                        careerTalkState.setText(careerTalkTypes[which]);
                        // A job that is already a favorite has its stored record updated.
                        // Otherwise a new favorite is created from the job, so picking a state
                        // also adds the job to favorites.
                        if (mJob.isFavorite()) {
                            Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
                            favorite.setStatus(careerTalkTypes[which]);
                            mFavoriteDataHelper.update(favorite);
                        } else {
                            Favorite favorite = new Favorite(mJob);
                            favorite.setStatus(careerTalkTypes[which]);
                            mFavoriteDataHelper.insert(favorite);
                        }
                    }

                });

                builder.show();
            }
        });

        // Set up careerTalkLocation
        careerTalkLocation = (TextView) findViewById(R.id.more_info_career_talk_location_text);
        careerTalkLocation.setText(String.format(mLocationFormatter, mJob.getAddress().getDetail()));

        // Set up viewLocationBtn
        viewLocationBtn = (ImageButton) findViewById(R.id.more_info_view_location_btn);
        viewLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreInfoActivity.this, ViewLocationActivity.class);
                intent.putExtra(EXTRA_JOB_STRING, mJob.getJson());
                startActivity(intent);
            }
        });

        // Set up careerTalkTime
        careerTalkTime = (TextView) findViewById(R.id.more_info_career_talk_date_text);
        // The label string is concatenated into the DateFormat pattern, so any letters in it are
        // read as pattern characters unless they are quoted.
        careerTalkTime.setText(DateFormat.format(
                AppData.getContext().getResources().getString(R.string.more_info_time) + mDateFormatter,
                mJob.getStartTimeInMillis()));

        // Set up setReminderBtn
        setReminderBtn = (ImageButton) findViewById(R.id.more_info_set_reminder_btn);
        setReminderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReminderDrawer.animateToggle();
            }
        });

        // Set up Memo and Weibo tab text.
        tabTextMemo = (Button) findViewById(R.id.more_info_tab_memo_text);
        tabTextWeibo = (Button) findViewById(R.id.more_info_tab_weibo_text);
        tabTextMemo.setSelected(true);
        tabTextMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMemoTabVisible();
                tabTextWeibo.setSelected(false);
                tabTextMemo.setSelected(true);
                // Switching tabs in either direction closes any soft keyboard left open by the
                // memo input.
                memoFrag.hideInputWindow();
            }
        });
        tabTextWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWeiboTabVisible();
                tabTextMemo.setSelected(false);
                tabTextWeibo.setSelected(true);
                memoFrag.hideInputWindow();
            }
        });

        // Set setReminderDrawer OnStateChangeListener only when it changes to
        // opened update the alarm
        setReminderDrawer = (SmartDrawer) findViewById(R.id.more_info_set_reminder_drawer);
        setReminderDrawer.setOnStateChangeListener(new SmartDrawer.OnStateChangeListener() {
            @Override
            public void onStateChange(boolean opened) {
                // Reopening the drawer refreshes the reminder views. With no alarm set, this also
                // clears isDateSet and isTimeSet, so picks made before the drawer was closed are
                // dropped.
                if (opened) {
                    setAlarmViewValue();
                }
            }
        });

        // Set up reminder date
        reminderDateText = (TextView) findViewById(R.id.more_info_reminder_date);
        reminderDateText.setText(DateFormat.format(reminderDateFormatter, mJob.getStartTimeInMillis()));
        setReminderDateBtn = (RelativeLayout) findViewById(R.id.more_info_set_reminder_date);
        setReminderDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment setDate = new SetReminderDateFragment();
                setDate.show(getSupportFragmentManager(), "Set Date");
            }
        });

        // Set up reminder time
        reminderTimeText = (TextView) findViewById(R.id.more_info_reminder_time);
        reminderTimeText.setText(DateFormat.format(reminderTimeFormatter, mJob.getStartTimeInMillis()));
        setReminderTimeBtn = (RelativeLayout) findViewById(R.id.more_info_set_reminder_time);
        setReminderTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment setTime = new SetReminderTimeFragment();
                setTime.show(getSupportFragmentManager(), "Set Time");
            }
        });

        // Set up reminder confirm btn
        // If user never set date and time, he will be reminded to set them up
        reminderConfirmBtn = (Button) findViewById(R.id.more_info_set_reminder_confirm);
        reminderConfirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshJob();

                // Both pickers must have been confirmed since the last reset. The flags are
                // cleared after confirm, after cancel, and whenever the drawer opens with no alarm
                // set, so each new reminder needs both a date and a time to be picked again.
                if (isDateSet && isTimeSet) {
                    // The cancel handler builds an intent for the same receiver with the same
                    // request code, the hash of the job's mongo id, which stays the same when the
                    // job rows are stored again. That match is what lets AlarmManager.cancel find
                    // this alarm. Extras are not part of the match.
                    Intent intent = new Intent(MoreInfoActivity.this, JobNotificationBroadcastReceiver.class);
                    intent.putExtra("job_id", mJob.getMongoId());
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(MoreInfoActivity.this,
                            mJob.getMongoId().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

                    Log.wtf("ReminderDateCalendar",
                            "Month " + reminderDateCalendar.get(Calendar.MONTH) + "Day "
                                    + reminderDateCalendar.get(Calendar.DAY_OF_MONTH) + "Hour "
                                    + reminderDateCalendar.get(Calendar.HOUR_OF_DAY) + "Minute"
                                    + reminderDateCalendar.get(Calendar.MINUTE));

                    // The alarm calendar starts from the current instant, and only year, month and
                    // day from reminderDateCalendar and hour and minute from reminderTimeCalendar
                    // are copied in. Seconds and milliseconds are not reset, so they carry over
                    // from the current time.
                    Calendar alarmCalendar = Calendar.getInstance();
                    alarmCalendar.set(Calendar.YEAR, reminderDateCalendar.get(Calendar.YEAR));
                    alarmCalendar.set(Calendar.MONTH, reminderDateCalendar.get(Calendar.MONTH));
                    alarmCalendar.set(Calendar.DAY_OF_MONTH, reminderDateCalendar.get(Calendar.DAY_OF_MONTH));
                    alarmCalendar.set(Calendar.HOUR_OF_DAY, reminderTimeCalendar.get(Calendar.HOUR_OF_DAY));
                    alarmCalendar.set(Calendar.MINUTE, reminderTimeCalendar.get(Calendar.MINUTE));

                    Log.wtf("SetAlarm", "DAY: " + alarmCalendar.get(Calendar.DAY_OF_MONTH));
                    Log.wtf("SetAlarm",
                            "Hour: " + alarmCalendar.get(Calendar.HOUR_OF_DAY) + "MINUTE: "
                                    + alarmCalendar.get(Calendar.MINUTE));
                    mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), pendingIntent);

                    Favorite.Alarm alarm = new Favorite.Alarm(alarmCalendar.getTimeInMillis(), null, null);
                    // As with the state dialog, setting a reminder on a job that is not yet a
                    // favorite inserts it as one.
                    if (mJob.isFavorite()) {
                        Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
                        favorite.setAlarm(alarm);
                        mFavoriteDataHelper.update(favorite);
                    } else {
                        Favorite favorite = new Favorite(mJob);
                        favorite.setAlarm(alarm);
                        mFavoriteDataHelper.insert(favorite);
                    }

                    mJob.setIsSetAlarm(true);
                    setReminderDrawer.animateClose();
                    isDateSet = false;
                    isTimeSet = false;
                    changeViewAlarmSet();

                } else {
                    Toast.makeText(
                            MoreInfoActivity.this,
                            AppData.getContext().getResources()
                                    .getString(R.string.more_info_reminder_confirm_message), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        // Set up reminder cancel btn
        // If date and time are already set, it is allowed to cancel the alarm
        reminderCancelBtn = (Button) findViewById(R.id.more_info_set_reminder_cancel);
        // The cancel button starts hidden. setAlarmViewValue shows it once an alarm is recorded.
        reminderCancelBtn.setVisibility(View.GONE);
        reminderCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreInfoActivity.this, JobNotificationBroadcastReceiver.class);
                intent.putExtra("job_id", mJob.getMongoId());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MoreInfoActivity.this,
                        mJob.getMongoId().hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);

                mAlarmManager.cancel(pendingIntent);
                // When no favorite record exists, only the scheduled alarm is cancelled and
                // nothing is written.
                Favorite favorite = mFavoriteDataHelper.query(mJob.getMongoId());
                if (favorite != null) {
                    favorite.setAlarm(null);
                    mFavoriteDataHelper.update(favorite);
                }

                setReminderDrawer.animateClose();
                isDateSet = false;
                isTimeSet = false;
                changeViewAlarmNotSet();
            }

        });

        // Grab weiboContentLayout, memoContentLayout, and set memo tab default
        // visible.
        memoContentLayout = (LinearLayout) findViewById(R.id.more_info_memo_content_layout);
        weiboContentLayout = (LinearLayout) findViewById(R.id.more_info_weibo_content_layout);
        // The content layouts are found last, so the initial tab can only be applied here, after
        // they exist.
        setMemoTabVisible();

    }

    /**
     * Hide the date, time and confirm views and show the cancel button.
     * 
     */
    private void changeViewAlarmSet() {
        setReminderDateBtn.setVisibility(View.GONE);
        setReminderTimeBtn.setVisibility(View.GONE);
        reminderConfirmBtn.setVisibility(View.GONE);
        reminderCancelBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Show the date, time and confirm views, hide the cancel button and reset the reminder texts.
     * 
     */
    private void changeViewAlarmNotSet() {
        setReminderDateBtn.setVisibility(View.VISIBLE);
        setReminderTimeBtn.setVisibility(View.VISIBLE);
        reminderConfirmBtn.setVisibility(View.VISIBLE);
        reminderCancelBtn.setVisibility(View.GONE);
        // The texts reset to the defaults the pickers open with: the talk's start date, and the
        // start time minus 7,200,000 ms. For a talk at 01:00 the time shows 23:00 while the date
        // still shows the start date.
        reminderDateText.setText(DateFormat.format(reminderDateFormatter, mJob.getStartTimeInMillis()));
        reminderTimeText.setText(DateFormat.format(reminderTimeFormatter,
                mJob.getStartTimeInMillis() - TWO_HOUR_MILLIS));
    }

    /**
     * Put an ActionBar MenuItem to View full information about a job.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, and onOptionsItemSelected matches on
        // it.
        menu.add(Menu.NONE, R.string.more_info_view_full_info_action_menu, Menu.NONE,
                getString(R.string.more_info_view_full_info_action_menu)).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * Handle onClick action on the menu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        refreshJob();

        switch (item.getItemId()) {
        // Home finishes the activity, but the superclass result is still returned for every item.
        case android.R.id.home:
            finish();
            break;
        case R.string.more_info_view_full_info_action_menu:
            // Start JobDetailActivity and give it a url for viewing full
            // information about job.
            JobDetailActivity.startView(mJob.getUrl());
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Helper classes for setting date of reminder. Public and static, so the fragment manager can
     * make it again when the activity is recreated; it works on the activity it is attached to.
     * 
     */
    public static class SetReminderDateFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        /**
         * On confirm date, set text of reminderDateText
         */
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            MoreInfoActivity activity = (MoreInfoActivity) getActivity();
            activity.reminderDateCalendar.set(Calendar.YEAR, year);
            // DatePicker months are zero-based like Calendar.MONTH, so monthOfYear is stored
            // unchanged.
            activity.reminderDateCalendar.set(Calendar.MONTH, monthOfYear);
            activity.reminderDateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            Log.wtf("onDateSet", "Year" + year + " Month " + monthOfYear + " Day " + dayOfMonth);
            activity.reminderDateText.setText(DateFormat.format(activity.reminderDateFormatter,
                    activity.reminderDateCalendar));
            if (!activity.isDateSet) {
                activity.isDateSet = true;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            MoreInfoActivity activity = (MoreInfoActivity) getActivity();
            activity.refreshJob();
            c.setTimeInMillis(activity.mJob.getStartTimeInMillis());
            return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
        }

    }

    /**
     * Helper classes for setting time of reminder, public and static like the date one.
     * 
     */
    public static class SetReminderTimeFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {

        /**
         * On confirm time, set text of reminderTimeText
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            MoreInfoActivity activity = (MoreInfoActivity) getActivity();
            activity.reminderTimeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            activity.reminderTimeCalendar.set(Calendar.MINUTE, minute);
            activity.reminderTimeText.setText(DateFormat.format(activity.reminderTimeFormatter,
                    activity.reminderTimeCalendar));
            Log.wtf("onTimeSet", "Hour " + hourOfDay + " Minute " + minute);
            if (!activity.isTimeSet) {
                activity.isTimeSet = true;
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            // The time picker defaults to two hours before the career talk. For example, a talk at
            // 14:30 opens the picker at 12:30, in 24-hour mode. This method reads mJob as already
            // loaded and does not refresh it.
            MoreInfoActivity activity = (MoreInfoActivity) getActivity();
            c.setTimeInMillis(activity.mJob.getStartTimeInMillis() - activity.TWO_HOUR_MILLIS);
            return new TimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), true);
        }
        
    }

}
