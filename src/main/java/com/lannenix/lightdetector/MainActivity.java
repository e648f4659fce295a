/*
 * Turns the ambient light sensor's lux reading into one of ten brightness levels, shows the lux
 * and a level label, loops a sound for that level, and speaks a description when the screen is
 * tapped. onCreate creates the TextToSpeech engine and, if a light sensor exists, loads nine
 * sounds into a SoundPool. onResume registers the sensor listener. onSensorChanged maps each
 * reading to a level and hands it to playSound, which updates the label, the looping sound and the
 * sentence kept in strSpeech. The utterance callbacks pause sensor updates while speech plays and
 * resume them afterwards. Readings are ignored until all nine sounds report loaded.
 */
package com.lannenix.lightdetector;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class MainActivity
    extends AppCompatActivity
    implements SensorEventListener, TextToSpeech.OnInitListener, View.OnClickListener
{
    private SensorManager sensorManager = null;
    private SoundPool soundPool = null;
    private TextToSpeech tts;

    private LinearLayout layMain;
    private TextView txvLux;
    private TextView txvDetail;
    private TextView txvNone;

    /**
     * Stream returned by soundPool.play for the looping sound; 0 means nothing is playing, so
     * stopSound only stops values above 0.
     */
    private int streamID;
    /**
     * -1 means no level shown yet, so the next reading always passes playSound's equality check,
     * even for level 0.
     */
    private int currentLevel = -1;
    /**
     * Index 0 is silence and is never played; indexes 1 to 9 hold the sample IDs returned by
     * soundPool.load.
     */
    private int[] arySounds = new int[10];
    /**
     * Counts finished loads whatever their status; onSensorChanged waits until it reaches 9.
     */
    private int loadCount = 0;
    /**
     * Rewritten by playSound each time the level changes; onClick speaks whatever it holds then.
     */
    private String strSpeech;
    /**
     * True from utterance start until done or error; while set, sensor events and taps are
     * ignored.
     */
    private boolean lockedSpeech = false;

    // Activityを開いた時
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 照度センサーの状態確認
        this.sensorManager = (SensorManager)getSystemService(Activity.SENSOR_SERVICE);

        layMain = findViewById(R.id.layMain);
        txvLux = findViewById(R.id.txvLux);
        txvDetail = findViewById(R.id.txvDetail);
        txvNone = findViewById(R.id.txvNone);

        // 画面を常にスリープさせないようにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // OnInitListenerを登録
        tts = new TextToSpeech(this, this);

        // センサーがある場合のみサウンドを準備
        List<Sensor> listLightSensors = this.sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        // soundPool is created only here, so a null soundPool later marks a device without a light
        // sensor, which onClick relies on.
        if (listLightSensors.size() > 0) {
            txvLux.setVisibility(View.VISIBLE);
            txvDetail.setVisibility(View.VISIBLE);
            txvNone.setVisibility(View.GONE);

            this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // プリロード完了をカウントアップ
                    loadCount++;
                }
            });

            // 無音 = 0, それ以外で１～９まで
            arySounds[0] = 0;
            // Loads sound_1 to sound_9 by resource name; each load later fires onLoadComplete,
            // which raises loadCount.
            for (int i = 1; i < 10; i++) {
                // R.raw.***をIDを使用して直接指定できないのでgetIdentifierで指定
                int id = getResources().getIdentifier("sound_" + Integer.toString(i), "raw", getPackageName());
                // リソースを読み込んでIDを保存
                this.arySounds[i] = this.soundPool.load(this, id, 1);
            }
        } else {
            txvLux.setVisibility(View.GONE);
            txvDetail.setVisibility(View.GONE);
            txvNone.setVisibility(View.VISIBLE);
            txvNone.setText(R.string.label_none);
        }
    }

    // Activityがアクティブになった
    @Override
    protected void onResume() {
        super.onResume();

        // 画面を常にスリープさせないようにする
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // リスナの登録
        enableLightSensor();
    }
    // Activityが非アクティブになった
    @Override
    protected void onPause() {
        super.onPause();

        // 再生中ならば停止
        stopSound();

        // 状態変数の初期化
        lockedSpeech = false;
        // With -1, the first reading after resuming redraws the label and restarts the sound
        // stopped just above.
        currentLevel = -1;

        // リスナを解除
        sensorManager.unregisterListener(this);

        // 画面を常にスリープさせないようにする解除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    // activity が終了
    @Override
    protected void onStop() {
        super.onStop();
    }

    // Activityを閉じた時
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 読み上げの初期化解除
        if (this.tts != null) {
            this.tts.shutdown();
        }

        // 開放
        if (this.soundPool != null) {
            this.soundPool.release();
        }
    }

    // リスナをタップで呼び出し
    @Override
    public void onClick(View view) {
        // センサーがあり且つ読み上げ中でない場合のみ
        if (this.soundPool != null && lockedSpeech == false) {
            // 読み上げパラメータ
            HashMap<String, String> myHashAlarm = new HashMap<String, String>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "light_detector_1");

            // 再生中ならば停止
            stopSound();

            // 読み上げ
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the utterance ID is an argument; older versions take it in the
                // params map, and the progress callbacks fire only for utterances that have an ID.
                tts.speak(strSpeech, TextToSpeech.QUEUE_FLUSH, null, "speak_detail");
            }
            else{
                HashMap<String, String> params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "speak_detail");
                tts.speak(strSpeech, TextToSpeech.QUEUE_FLUSH, params);
            }
        }
    }

    // 音声合成の初期化が完了の連絡が入る
    @Override
    public void onInit(int status) {
        // The status is not checked; the listener is registered whatever the outcome.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // Progress callbacks arrive off the UI thread, so state changes and sensor calls
                // are posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 読み上げ開始
                        lockedSpeech = true;

                        // Stops readings during speech so strSpeech and the sound are not changed
                        // mid-utterance.
                        disableLightSensor();
                    }
                });
            }

            @Override
            public void onDone(String utteranceId) {
                // Resetting currentLevel makes the next reading restart the sound that onClick
                // stopped before speaking.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 前回の値
                        currentLevel = -1;

                        // 読み上げ終了
                        lockedSpeech = false;

                        // Re-registers only while still resumed; if paused meanwhile, onResume
                        // registers again later.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) enableLightSensor();
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 読み上げエラー
                        lockedSpeech = false;

                        // currentLevel is kept here, so after an error the sound resumes only once
                        // the reading moves to another level.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) enableLightSensor();
                    }
                });
            }
        });
    }

    // センサーの精度の変更
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    // 照度センサーの値の変更
    @Override
    public void onSensorChanged(SensorEvent event) {
        // lightセンサー以外 / 読み上げ中 / サウンド読み込み未完了は何もしない
        if (event.sensor.getType() != Sensor.TYPE_LIGHT || lockedSpeech == true || loadCount < 9) {
            return;
        }

        // 照度
        int value = (int) event.values[0];

        // 照度の表示
        String strLux = Integer.toString(value) + getResources().getString(R.string.label_lux);
        // The cast truncates, so 5.9 lux shows as 5 and falls in level 1.
        txvLux.setText(strLux);

        // サウンドの鳴動・停止
        if (value == 0) {
            // Example: 150 lux is above 70 and at most 300, so level 4. Negative values or values
            // above 100000 match no branch and leave the current level in place.
            playSound(0);   // 無音
        } else if (value >= 1 && value <= 5) {
            playSound(1);
        } else if (value > 5 && value <= 30) {
            playSound(2);
        } else if (value > 30 && value <= 70) {
            playSound(3);
        } else if (value > 70 && value <= 300) {
            playSound(4);
        } else if (value > 300 && value <= 1000) {
            playSound(5);
        } else if (value > 1000 && value <= 2000) {
            playSound(6);
        } else if (value > 2000 && value <= 5000) {
            playSound(7);
        } else if (value > 5000 && value <= 10000) {
            playSound(8);
        } else if (value > 10000 && value <= 100000) {
            playSound(9);
        }
    }

    // サウンドの再生
    private void playSound(int newLevel) {
        // Skipping an unchanged level avoids restarting the loop on every event.
        if (currentLevel == newLevel) {
            // 変化なし
            return;
        }

        // 表示する文字列のID
        int resourceId = getResources()
            .getIdentifier("label_" + Integer.toString(newLevel), "string", getPackageName());

        // 読み上げに使用するID
        int speechId = getResources()
            .getIdentifier("speech_" + Integer.toString(newLevel), "string", getPackageName());

        // label_N and speech_N strings are looked up by name for the level, including label_0 and
        // speech_0 for darkness.
        txvDetail.setText(getResources().getString(resourceId));

        // 再生中ならば停止
        stopSound();

        // Level 0 leaves streamID at 0, so nothing plays and stopSound has nothing to stop.
        streamID = 0;
        // Loop count -1 repeats the sample until stopped, at full volume and normal rate.
        if (newLevel > 0) {
            // 再生
            streamID = soundPool.play(arySounds[newLevel], 1f, 1f, 1, -1, 1f);
        }

        // 現在の表示項目を保存
        currentLevel = newLevel;

        // 次回読み上げ用文章
        strSpeech = getResources().getString(speechId);
    }

    // サウンドの停止
    private void stopSound()
    {
        // Also stops any current speech, so a tap or level change silences both outputs first.
        if (soundPool != null && streamID > 0) {
            soundPool.stop(streamID);
        }

        tts.stop();
    }

    // 環境光センサーの有効化
    private void enableLightSensor() {
        // リスナの登録
        List<Sensor> listLightSensors = this.sensorManager.getSensorList(Sensor.TYPE_LIGHT);
        if (listLightSensors.size() > 0) {
            // Only the first light sensor is used, at the UI delay rate.
            Sensor sensor = listLightSensors.get(0);
            // The tap listener is attached once, and only when a sensor exists, so devices without
            // one never react to taps.
            this.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

            // タップ時に反応するリスナ
            if (layMain.hasOnClickListeners() == false) layMain.setOnClickListener(this);
        }
    }

    // 環境光センサーの無効化
    private void disableLightSensor() {
        // リスナを解除
        this.sensorManager.unregisterListener(this);
    }
}
