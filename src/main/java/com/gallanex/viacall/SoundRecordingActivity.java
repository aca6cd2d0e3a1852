/*
 * Records the user's voice to record.wav in the effects folder through ExtAudioRecorder, lets the
 * user pick or build a voice effect (pitch, rate, speed and a special-effect index), and plays the
 * recording through Effects.MakeEffects with those settings. The static flags recordStarted,
 * playing, choosen and saved decide what each button may do: recording and playing exclude each
 * other, playback needs a chosen effect, and saving needs both to be idle. Effect definitions live
 * in a database reached through connect; the defaults from Effects are written on the first run,
 * then all rows are read into AllEffects on a background thread. The static responseHandler takes
 * playback state strings and drives the play icon and a one-second Timer shown in the timer view.
 * Each of the four main buttons also requests an interstitial and shows a StartAppAd.
 */
package com.gallanex.viacall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 *         Main Activity
 *
 *         The Class SoundRecordingActivity.
 */
public class SoundRecordingActivity extends Activity {
    private static final String TAG = SoundRecordingActivity.class.getSimpleName();


    /**
     * Static so the static updatePlayState can swap its icon without an activity reference.
     */
    static Button play;
    private Button startButton;

    Button save;
    Button share;
    Button like;
    Button other;
    Button rateapp;
    Button chooseEffect;
    /**
     * Static so StartTimer and its timer task can write the elapsed time into it.
     */
    static TextView timer;
    /**
     * Main-looper handler set in onCreate; StartTimer posts its text updates through it and the
     * effect list posts PlayEffect through it.
     */
    static Handler main;
    /**
     * Replaced by the picked effect's name in the effect list click handler.
     */
    static String chosenEffect = "Sellect Effect";


    /**
     * These flags are static, so they outlive a recreated activity in the same process; onCreate
     * reads playing and recordStarted to pick the starting icons.
     */
    static boolean playing = false;
    static boolean recordStarted = false;
    static boolean choosen = false;
    /**
     * Set after a successful copy in the Save handler and cleared whenever a new effect is picked,
     * so each effect choice allows one save.
     */
    static boolean saved = false;

    /**
     * Counted up on the Timer thread and read on the main thread when the text is posted.
     */
    static int minutes = 0, seconds = 0;

    /**
     * Filled from the database by InsertAllEffects and refilled after a custom effect is inserted
     * in CreatNewEffect.
     */
    static List<Effects> AllEffects = new ArrayList<Effects>();

    MediaRecorder recorder;   //建立录音记录
    /**
     * A new instance is taken at each recording start and stopped and released when recording
     * ends.
     */
    static ExtAudioRecorder extAudioRecorder;//扩展类，可扩展参数

    File sampleDir;
    File audiofile = null;
    /**
     * Held in tenths: PlayEffect and the test button divide by 10, so the default 10 becomes a
     * factor of 1.0 and 13 would become 1.3.
     */
    float pitch = 10, rate = 10, speed = 10;
    String effectName = "";

    static Timer myTimer;

    /**
     * Names shown by the effect list adapter; rebuilt from scratch each time the dialog opens.
     */
    List<String> effects = new ArrayList<String>();
    Context con = this;
    /**
     * Preferences file holding both the first-run flag under IS_FIRST and the custom effect
     * counter.
     */
    String ACCOUNTSTR = "prefrences";
    String IS_FIRST = "First";

    OutputStream os = null;
    BufferedOutputStream bos = null;
    DataOutputStream outFile = null;

    /**
     * Must stay declared before path, because path is initialized from this object's folder and
     * field initializers run in declaration order.
     */
    Effects effect = new Effects();//当前因子
    /**
     * Holds the stream most recently handed to MakeEffects, either the recording or the bundled
     * sample.
     */
    InputStream localInputStream = null;
    final String path = effect.folder.getAbsolutePath();

    /**
     * Text form of the stored counter, used for the default custom effect name and parsed back
     * into c on submit.
     */
    String counter = "";
    int c = 0;
    /**
     * Position picked in the special-effect spinner, passed through to MakeEffects.
     */
    int spEffect;//声音的效果
    /**
     * Handler receiving playback state messages.
     */

    public static Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updatePlayState(msg);
        }
    };

    InterstitialAd mInterstitialAd;

    /**
     * Builds a fresh request each call; the listener set in onCreate shows the interstitial as
     * soon as it loads, so every call can end in an ad. mInterstitialAd must already exist, so
     * this only works after onCreate.
     */
    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, so this call stays ahead of
        // it.
        requestWindowFeature(
                Window.FEATURE_NO_TITLE);
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID");
        setContentView(R.layout.activity_main);
        // The background branch of Effects.MakeEffects loops effect.wav under the clip.
        effect.InputStreamToFileOutputStream(getResources().openRawResource(R.raw.background));

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // Create the interstitial.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Show the interstitial as soon as it is loaded
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                }
            }
        });
        // These lookups need the layout set above; before setContentView they would return null.
        startButton = this.findViewById(R.id.start);
        play = this.findViewById(R.id.play);
        save = this.findViewById(R.id.save);
        chooseEffect = this.findViewById(R.id.chooseeffect);

        timer = this.findViewById(R.id.timer);
        timer.setVisibility(View.VISIBLE);
        //当前正在播放语音，停止放音的图标
        if (playing)
            play.setBackgroundResource(R.drawable.pus);
            //当前没有播放，开始放音的图标
        else
            play.setBackgroundResource(R.drawable.ply);
        //正在录音，则停止录音按钮
        if (recordStarted)
            startButton.setBackgroundResource(R.drawable.reco2);
            //点击开始录音按钮
        else
            startButton.setBackgroundResource(R.drawable.reco);
        // Runs on a background thread, so AllEffects can still hold its earlier contents when the
        // first button is pressed.
        InsertAllEffects();


        // Assigned here so StartTimer and the effect list click handler can post to the main
        // thread.
        main = new Handler(this.getMainLooper());


        chooseEffect.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                ChooseEffectDialoge(AllEffects);
                requestNewInterstitial();
                StartAppAd.showAd(SoundRecordingActivity.this);
            }

        });
        /**
         * 录音按钮监听
         */
        startButton.setOnClickListener(new OnClickListener() {
            // Three cases: while playing the press is refused; while recording it stops and
            // releases the recorder and then opens the effect list so a pick plays the new take;
            // otherwise it starts the timer and a new recording.
            public void onClick(View v) {
                if (playing)
                    Toast.makeText(con, "You can't Start Recording while "+
                            "playing stop playing first", Toast.LENGTH_LONG).show();
                    //在录音
                else if (recordStarted) {
                    //停止计时
                    StopTimer();
                    //停止录音
                    recordStarted = false;
                    //显示录音按钮
                    startButton.setBackgroundResource(R.drawable.reco);
                    //停止录音
                    extAudioRecorder.stop();
                    extAudioRecorder.release();
                    // Picking an effect in this dialog posts PlayEffect, so ending a take leads
                    // straight to hearing it with the chosen effect.
                    ChooseEffectDialoge(AllEffects);
                } else {
                    StartTimer();
                    recordStarted = true;
                    startButton.setBackgroundResource(R.drawable.reco2);
                    // Every take goes to the same path/record.wav, the file PlayEffect later
                    // opens; setOutputFile, prepare and start are called in that order.
                    extAudioRecorder = ExtAudioRecorder.getInstanse(false);
                    //录音文件保存路径
                    extAudioRecorder.setOutputFile(path + "/record.wav");
                    //录音准备
                    extAudioRecorder.prepare();
                    //开始录制
                    extAudioRecorder.start();
                }
                requestNewInterstitial();
                StartAppAd.showAd(SoundRecordingActivity.this);
            }
        });

        /**
         * Play effect button click listener.
         */
        //观听效果
        play.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                PlayEffect();
                requestNewInterstitial();
                StartAppAd.showAd(SoundRecordingActivity.this);
            }
        });
        //保存记录
        save.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                requestNewInterstitial();
                StartAppAd.showAd(SoundRecordingActivity.this);
                // Saving is refused while either recording or playback is running; the ad calls
                // above run in every case.
                if (playing || recordStarted) {
                    Toast.makeText(con, "You can't save file while "+
                            "playing or recording stop playing first", Toast.LENGTH_LONG).show();
                } else {
                    //文件没有被保存
                    if (!saved) {
                        Calendar c = Calendar.getInstance();
                        System.out.println("Current time => " + c.getTime());

                        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
                        String formattedDate = df.format(c.getTime());
                        long t = c.getTimeInMillis();
                        // The name joins the effect name, the day-month-year text and the epoch
                        // milliseconds, so two saves on the same day still get different names.
                        String filename = effectName + formattedDate + t + ".wav";
                        File dest = new File(effect.folder.getAbsolutePath() + "/" + filename);
                        try {
                            // The copied source is tst.wav in the same directory, not record.wav.
                            // If the copy throws, the trace is printed, a toast tells of it and
                            // saved stays false, so Save can be tried again.
                            copy(new File(effect.folder.getAbsolutePath() + "/tst.wav"), dest);
                            // From here on a second press shows the already-saved box until
                            // another effect is picked.
                            saved = true;
                            AlertDialog.Builder alertbox = new AlertDialog.Builder(con);
                            alertbox.setTitle("File Saved");
                            alertbox.setMessage("FileSaved to" + dest.getAbsolutePath());
                            alertbox.setNegativeButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                        }
                                    });
                            alertbox.show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(con, "File not saved " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        AlertDialog.Builder alertbox = new AlertDialog.Builder(con);
                        alertbox.setTitle("File already Saved");
                        alertbox.setMessage("File is already saved");
                        alertbox.setNegativeButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                    }
                                });
                        alertbox.show();
                    }
                }

            }
        });
    }

    /**
     * 简单的copy实现
     *
     * @param src
     * @param dst
     * @throws IOException
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Updates the play button and timer from a playback state message.
     *
     * @param msg the msg
     */
    private static void updatePlayState(Message msg) {

        // A value that matches neither branch, null included, leaves the icon, timer and flag
        // unchanged.
        String check = msg.getData().getString(Effects.MESSAGE);
        Log.v("Message_____", "" + check);

        if (check == "true") {
            play.setBackgroundResource(R.drawable.pus);
            StartTimer();
            playing = true;
        } else if (check == "false") {
            // StopTimer cancels myTimer, so a timer has to have been started before a "false"
            // message arrives.
            StopTimer();
            play.setBackgroundResource(R.drawable.ply);

            playing = false;
        }

    }


    /**
     * Check first run. 检查程序的第一次运行，如果第一次运行返回ture：否则返回false
     *
     * @return true, if successful
     */
    private boolean CheckFirstRun() {
        SharedPreferences prefrences = this.getSharedPreferences(ACCOUNTSTR, 0);
        return prefrences.getBoolean(IS_FIRST, true);
    }

    /**
     * Insert all effects.
     * 所有效果插入
     */
    public void InsertAllEffects() {
        final connect info = new connect(getApplicationContext());
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(this.getResources().getString(R.string.loading));
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // A local handler that shadows the static field; both target the main looper.
        final Handler main = new Handler(this.getMainLooper());

        // Read on the calling thread before the worker starts, so the worker uses this snapshot.
        final boolean first = CheckFirstRun();

        new Thread(new Runnable() {

            public void run() {
                main.post(new Runnable() {

                    public void run() {
                        pd.show();
                    }
                });
                //第一次运行
                if (first) {
                    info.open();
                    //将默认效果写入数据库
                    for (int i = 0; i < effect.effects.size(); i++) {
                        Effects temp = effect.effects.get(i);
                        info.InsertEffect(temp.EffectName, temp.speed, temp.pitch, temp.rate, temp.spEffect);//因子语音信号写入数据库中
                    }
                    info.close();
                    //标记程序已运行过
                    SharedPreferences prefrences = getSharedPreferences(ACCOUNTSTR, 0);
                    SharedPreferences.Editor editor = prefrences.edit();
                    editor.putBoolean(IS_FIRST, false);
                    editor.commit();

                    Log.i("Satate", "First Run: " + first);
                    main.post(new Runnable() {

                        public void run() {
                            Tutorial();
                        }
                    });

                }

                info.open();
                // Replaces the whole list from the worker thread, so readers see either the old
                // list or the new one.
                AllEffects = info.getAllEffects();
                info.close();

                main.post(new Runnable() {

                    public void run() {
                        pd.cancel();
                    }
                });
            }
        }).start();

    }

    /**
     * Choose effect dialoge.
     * 效果种类选择对话框
     *
     * @param Senteffects
     */
    public void ChooseEffectDialoge(List<Effects> Senteffects) {
        if (!playing) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.chooseeffect);
            dialog.setTitle(this.getResources().getString(R.string.neweffect));
            ListView EffectList = dialog.findViewById(R.id.itemslist);
            Button creatneweffect = dialog.findViewById(R.id.creatneweffect);

            // The adapter is detached before its backing list is cleared and refilled.
            EffectList.setAdapter(null);
            effects.clear();
            for (int i = 0; i < AllEffects.size(); i++) {
                effects.add(Senteffects.get(i).EffectName);
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, effects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            EffectList.setAdapter(dataAdapter);

            EffectList
                    .setOnItemClickListener(
                            new AdapterView.OnItemClickListener() {
                                
                                public void onItemClick(AdapterView<?> parent,
                                                        View view, int position, long id) {
                                    // Copies the picked row's settings into the fields PlayEffect
                                    // reads.
                                    pitch = AllEffects.get(position).pitch;
                                    rate = AllEffects.get(position).rate;
                                    speed = AllEffects.get(position).speed;
                                    effectName = AllEffects.get(position).EffectName;
                                    spEffect = AllEffects.get(position).spEffect;
                                    choosen = true;
                                    dialog.dismiss();

                                    // Posted so PlayEffect runs after the dialog is dismissed; it
                                    // plays record.wav with the new effect, and saved is reset so
                                    // this result can be saved.
                                    main.post(new Runnable() {
                                        public void run() {
                                            chosenEffect = effectName;
                                            saved = false;
                                            PlayEffect();
                                        }
                                    });
                                }
                            }
                    );

            creatneweffect.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    dialog.dismiss();
                    CreatNewEffect();
                }
            });
            dialog.setOnKeyListener(new OnKeyListener() {
                // Returns true for every key, so all keys are consumed while the dialog is up;
                // only Back closes it.
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                        dialog.dismiss();
                    return true;
                }
            });
            dialog.show();
        } else {
            Toast.makeText(con, "You can't choose effect while " +
                    "playing stop playing first", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tutorial.
     */
    public void Tutorial() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.tutorial);
        Button close = dialog.findViewById(R.id.close);
        close.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    dialog.dismiss();
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Play effect.
     */
    public void PlayEffect() {
        if (!choosen || recordStarted) {
            Toast.makeText(con, "You can't start playing while recording or no effect chosen", Toast.LENGTH_LONG).show();
        } else {
            // Refreshed from Effects.playing because playback can end without this activity
            // toggling it.
            playing = Effects.playing;
            //没有播放，则开始播放
            if (!playing) {
                play.setBackgroundResource(R.drawable.pus);
                //读取录音文件
                try {
                    // With no recording yet there is nothing to play, so playback is refused.
                    localInputStream = new FileInputStream(path + "/record.wav");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    play.setBackgroundResource(R.drawable.ply);
                    Toast.makeText(con, "Record your voice first", Toast.LENGTH_LONG).show();
                    return;
                }
                //创建音效播放类
                effect.MakeEffects(this, localInputStream, pitch / 10, rate / 10, speed / 10, spEffect);
                playing = true;
            } else {
                play.setBackgroundResource(R.drawable.ply);
                effect.StopPlaying();
                playing = false;
            }
        }
    }

    /**
     * Creat new effect.创建newEffect效果
     */
    public void CreatNewEffect() {
        // The counter sits beside the first-run flag.
        final SharedPreferences sharedPref = getSharedPreferences(ACCOUNTSTR, 0);
        //以下为自定义对话框
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialoge);
        dialog.setTitle(this.getResources().getString(R.string.neweffect));
        final TextView speedtxt = dialog.findViewById(R.id.speedtxt);
        final EditText EffectName = dialog.findViewById(R.id.effectName);
        final TextView pitchtxt = dialog.findViewById(R.id.pitchtxt);
        final TextView ratetxt = dialog.findViewById(R.id.ratehtxt);

        final SeekBar speedseek = dialog.findViewById(R.id.speedseek);
        SeekBar pitchseek = dialog.findViewById(R.id.pitchseek);
        SeekBar rateseek = dialog.findViewById(R.id.rateseek);
        Spinner speffectList = dialog.findViewById(R.id.speffects);
        speffectList.setSelection(0);
        //设置滚动条初始值
        speedseek.setProgress(10);
        pitchseek.setProgress(10);
        rateseek.setProgress(10);
        speedtxt.setText("Speed: " + speed + "/" + speedseek.getMax());//显示当前速度/总数
        pitchtxt.setText("Pitch: " + pitch + "/" + pitchseek.getMax());
        ratetxt.setText("Rate: " + rate + "/" + rateseek.getMax());
        //如果sharedPref为空的话counter=0;
        if (sharedPref.getString("counter", "").equals("")) {
            this.counter = "0";
        } else {
            this.counter = sharedPref.getString("counter", "");
        }
        //counter和custom effect 合并写到EditText里
        effectName = "Custom Effect" + this.counter;
        EffectName.setText(effectName);
        //监听拖动条
        speedseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0)
                    Toast.makeText(con, "Value can't be 0", Toast.LENGTH_LONG).show();
                // Progress maps to tenths with an offset: progress 6 gives 10, a factor of 1.0;
                // progress 0 shows the toast but still stores 4, a factor of 0.4.
                speed = progress + 4;
                Log.v("Pitch and speed", "____" + speed);
                speedtxt.setText("Speed: " + progress + "/" + speedseek.getMax());

            }
        });
        pitchseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0)
                    Toast.makeText(con, "Value can't be 0", Toast.LENGTH_LONG).show();
                // Pitch uses an offset of 3, so progress 7 gives 10, a factor of 1.0, and progress
                // 0 stores 3.
                pitch = progress + 3;
                Log.v("Pitch", "____" + pitch);
                pitchtxt.setText("Pitch: " + progress + "/" + speedseek.getMax());
            }
        });
        rateseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0)
                    Toast.makeText(con, "Value can't be 0", Toast.LENGTH_LONG).show();
                // Same mapping as speed: progress 6 gives 10 and progress 0 stores 4.
                rate = progress + 4;
                Log.v("Rate", "____" + rate);
                ratetxt.setText("Rate: " + progress + "/" + speedseek.getMax());
            }
        });

        speffectList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the spinner position itself, which MakeEffects receives as spEffect.
                spEffect = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Button submit = dialog.findViewById(R.id.submit);
        submit.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                effectName = EffectName.getText().toString();
                // When this holds, the counter is raised and stored, e.g. "2" becomes 3, so the
                // next dialog proposes the next number.
                if (effectName.equals(effectName)
                        || effectName.equals(" ") || effectName.equals(" ")) {
                    c = Integer.parseInt(counter);
                    c++;
                    Log.v("Counter", "" + c);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("counter", "" + c);
                    editor.commit();
                }
                final connect info = new connect(getApplicationContext());
                final ProgressDialog pd = new ProgressDialog(con);
                pd.setMessage(SoundRecordingActivity.this.getResources().getString(R.string.loading));
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                final Handler main = new Handler(SoundRecordingActivity.this.getMainLooper());

                // Insert and reload run on a new thread; AllEffects is then replaced with the
                // reloaded rows, and the effect list is reopened on the main looper so the new
                // effect appears in it.
                new Thread(new Runnable() {

                    public void run() {
                        main.post(new Runnable() {

                            public void run() {
                                pd.show();
                            }
                        });
                        info.open();
                        info.InsertEffect(effectName, speed, pitch, rate, spEffect);
                        info.close();
                        info.open();
                        // The old list is emptied before the reference is switched to the reloaded
                        // one.
                        AllEffects.clear();
                        AllEffects = info.getAllEffects();
                        info.close();
                        dialog.dismiss();
                        main.post(new Runnable() {
                            public void run() {
                                ChooseEffectDialoge(AllEffects);
                                pd.cancel();
                            }
                        });

                    }
                }).start();

            }
        });
        Button test = dialog.findViewById(R.id.testvoice);
        test.setOnClickListener(new OnClickListener() {

            // Toggles playback of the bundled talking sample with the unsaved slider values;
            // unlike PlayEffect it checks neither choosen nor recordStarted and leaves the play
            // icon alone.
            public void onClick(View v) {
                playing = Effects.playing;
                if (!playing) {
                    localInputStream = getResources().openRawResource(R.raw.talking);
                    effect.MakeEffects(SoundRecordingActivity.this, localInputStream, pitch / 10, rate / 10, speed / 10, spEffect);
                    playing = true;
                } else {

                    effect.StopPlaying();
                    playing = false;
                }
            }
        });
        dialog.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return true;
            }
        });
        dialog.show();
    }

    /**
     * Start timer.
     */
    public static void StartTimer() {
        timer.setVisibility(View.VISIBLE);
        timer.setText("0:0");
        seconds = 0;
        minutes = 0;
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {

            public void run() {
                seconds++;
                if (seconds == 60) {
                    minutes++;
                    seconds = 0;
                }
                // Timer tasks run off the main thread, so the text update is posted through main.
                main.post(new Runnable() {

                    public void run() {
                        timer.setText(minutes + ":" + seconds);
                    }

                });

            }
        }, 0, 1000);
    }

    /**
     * Stop timer.
     */
    public static void StopTimer() {
        myTimer.cancel();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    public void onBackPressed() {
        if (recordStarted || playing)
            Toast.makeText(con, "You cannot go back while recording or playing", Toast.LENGTH_LONG).show();
        else
            finish();
    }
}
