/*
 * Builds the keyboard setup screen entirely in code. It shows whether the input method is enabled
 * and selected, prepares offline resources, edits layout, theme, key height, sound and haptics,
 * lists third-party licenses and offers a field to try typing. Every storage or asset call runs on
 * the single-thread executor io, and results come back through runOnUiThread, which checks
 * isDestroyed before touching views. Two main-thread flags coordinate this: binding stops control
 * listeners from saving values that refresh is writing into them, and preparing keeps refresh from
 * overwriting the preparation message. Each save queues a refresh behind itself on io, so controls
 * end up showing the stored settings.
 */
package dev.octopus.ime.rn;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import dev.octopus.ime.KeyboardStatus;
import dev.octopus.ime.OctopusKeyboard;
import dev.octopus.ime.config.KeyboardSettings;
import dev.octopus.ime.config.KeyboardSettingsPatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KeyboardSetupActivity extends Activity {
    private TextView state;
    private RadioGroup layout;
    private RadioGroup theme;
    private SeekBar height;
    private TextView heightLabel;
    private Switch sound;
    private Switch haptics;
    private Button prepare;
    /**
     * Tasks run one at a time in submission order, so a refresh queued after a save reads that
     * save's result; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * True only while refresh copies stored settings into the controls; every listener checks it
     * so those programmatic changes are not written back as patches.
     */
    private boolean binding;
    /**
     * Set from the prepare tap until its result is posted; refresh returns early meanwhile so the
     * status line keeps its preparation text.
     */
    private boolean preparing;

    private int dp(int value) {
        // Converts density-independent units to pixels, e.g. 48 at density 2.75 gives round(132.0)
        // = 132 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView label(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(Color.rgb(36, 45, 40));
        view.setPadding(0, dp(10), 0, dp(10));
        return view;
    }

    private void button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
    }

    // Radio ids start at 100, so a checked id maps back to its option index. The groups share
    // these ids, so the radios keep no saved state: refresh checks them from the stored settings.
    private RadioGroup choices(LinearLayout parent, String[] values) {
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int index = 0; index < values.length; index++) {
            RadioButton radio = new RadioButton(this);
            radio.setId(100 + index);
            radio.setSaveEnabled(false);
            radio.setText(values[index]);
            group.addView(radio);
        }
        parent.addView(group);
        return group;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(32));
        root.setBackgroundColor(Color.rgb(246, 247, 246));
        scroll.addView(root);
        setContentView(scroll);

        root.addView(label(getApplicationInfo().loadLabel(getPackageManager()) + "输入法", 24));
        root.addView(label("启用后可在微信等应用使用。普通输入不依赖跟客易页面打开。", 14));
        state = label("正在读取本机状态…", 16);
        root.addView(state);
        button(root, "打开系统启用设置", () -> OctopusKeyboard.openEnableSettings(this));
        button(root, "选择输入法", () -> OctopusKeyboard.showInputMethodPicker(this));
        button(root, "刷新状态", this::refresh);
        prepare = new Button(this);
        prepare.setText("准备或检查输入法资源");
        root.addView(prepare);
        prepare.setOnClickListener(view -> {
            // Ignores repeat taps while a preparation is pending, alongside disabling the button.
            if (preparing) return;
            preparing = true;
            prepare.setEnabled(false);
            state.setText("正在准备离线词库…");
            io.execute(() -> {
                boolean ready = false;
                try {
                    OctopusKeyboard.prepareResources(this);
                    ready = true;
                } catch (Exception ignored) {
                }
                final boolean result = ready;
                runOnUiThread(() -> {
                    // The activity may have been destroyed while preparation ran, so its views are
                    // left alone.
                    if (isDestroyed()) return;
                    // Cleared before refresh is called, because refresh returns immediately while
                    // preparing is true.
                    preparing = false;
                    prepare.setEnabled(true);
                    if (result) refresh();
                    else state.setText("资源准备失败，请检查存储空间后重试");
                });
            });
        });

        root.addView(label("键盘布局", 18));
        layout = choices(root, new String[]{"26键", "九宫格"});
        layout.setOnCheckedChangeListener((group, id) -> {
            // The patch sets only the layout field: id 100 saves qwerty and any other id (101
            // here) saves nine.
            if (!binding) save(new KeyboardSettingsPatch(null, id == 100 ? "qwerty" : "nine", null, null, null));
        });
        root.addView(label("主题", 18));
        theme = choices(root, new String[]{"跟随系统", "浅色", "深色"});
        theme.setOnCheckedChangeListener((group, id) -> {
            if (!binding) {
                // Maps ids back to theme values: 100 is system, 101 light, anything else dark.
                String value = id == 100 ? "system" : id == 101 ? "light" : "dark";
                save(new KeyboardSettingsPatch(value, null, null, null, null));
            }
        });
        heightLabel = label("按键高度", 18);
        root.addView(heightLabel);
        height = new SeekBar(this);
        // Progress 0 to 12 encodes key heights 44 to 56, e.g. progress 5 means 49.
        height.setMax(12);
        root.addView(height);
        height.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every change, including setProgress from refresh, so the label follows
                // the bar while only release saves.
                heightLabel.setText("按键高度：" + (44 + progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!binding) {
                    // Saving on release rather than on each progress change writes one patch per
                    // drag.
                    save(new KeyboardSettingsPatch(null, null, 44 + seekBar.getProgress(), null, null));
                }
            }
        });
        sound = new Switch(this);
        sound.setText("按键声音");
        sound.setMinHeight(dp(48));
        root.addView(sound);
        haptics = new Switch(this);
        haptics.setText("按键震动");
        haptics.setMinHeight(dp(48));
        root.addView(haptics);
        sound.setOnCheckedChangeListener((view, checked) -> {
            if (!binding) save(new KeyboardSettingsPatch(null, null, null, checked, null));
        });
        haptics.setOnCheckedChangeListener((view, checked) -> {
            if (!binding) save(new KeyboardSettingsPatch(null, null, null, null, checked));
        });
        button(root, "学习与词库", () -> OctopusKeyboard.openLearningSettings(this));
        button(root, "常用语", () -> OctopusKeyboard.openPhraseSettings(this));
        button(root, "第三方许可", this::licenses);
        root.addView(label("设置、学习词库与常用语保存在本应用。密码输入不学习，不用于搜款。", 14));
        root.addView(label("本页试输：不发送、不保存为聊天", 16));
        EditText sink = new EditText(this);
        sink.setHint("点这里试用键盘");
        sink.setMinLines(3);
        // Asks the input method not to learn from text typed in this trial field.
        sink.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NONE);
        root.addView(sink, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));
    }

    /**
     * Writes one patch on io; success queues a refresh so the controls reflect stored values,
     * failure only shows a message and leaves the controls as the user set them.
     */
    private void save(KeyboardSettingsPatch patch) {
        io.execute(() -> {
            try {
                OctopusKeyboard.updateSettings(this, patch);
                // Queues a re-read behind this save, so the controls show what was actually
                // stored. refresh reads main-thread state, so it is called there.
                runOnUiThread(this::refresh);
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) state.setText("设置保存失败，请重试");
                });
            }
        });
    }

    /**
     * Reads status and settings on io, then updates the status line and all controls on the main
     * thread.
     */
    private void refresh() {
        if (isDestroyed() || preparing) return;
        io.execute(() -> {
            try {
                KeyboardStatus status = OctopusKeyboard.getStatus(this);
                KeyboardSettings settings = OctopusKeyboard.getSettings(this);
                runOnUiThread(() -> {
                    // Checked again because preparation may have started, or the activity ended,
                    // while the read ran.
                    if (isDestroyed() || preparing) return;
                    state.setText((status.getSelected() ? "已选中" : status.getEnabled() ? "已启用，尚未选中" : "尚未启用")
                            + "\n离线资源：" + resourceLabel(status.getResourceState()));
                    // RadioGroup.check and Switch.setChecked fire their listeners synchronously,
                    // so binding must stay true across all of these calls to keep them from
                    // saving.
                    binding = true;
                    // A stored layout of nine checks id 101; any other value checks 100.
                    layout.check(settings.getLayout().equals("nine") ? 101 : 100);
                    theme.check(settings.getTheme().equals("light") ? 101
                            : settings.getTheme().equals("dark") ? 102 : 100);
                    // Inverse of the 44 offset: a stored height of 50 sets progress 6.
                    height.setProgress(settings.getKeyHeightDp() - 44);
                    heightLabel.setText("按键高度：" + settings.getKeyHeightDp());
                    sound.setChecked(settings.getSound());
                    haptics.setChecked(settings.getHaptics());
                    binding = false;
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) state.setText("状态暂不可用，请重试");
                });
            }
        });
    }

    /**
     * Any state other than the three listed is shown as needing preparation or a check.
     */
    private String resourceLabel(String value) {
        switch (value) {
            case "ready":
                return "已就绪";
            case "update_available":
                return "可更新";
            case "fallback":
                return "使用已验证的回退资源";
            default:
                return "需要准备或检查";
        }
    }

    /**
     * Reads the license manifest on io, appends each component name followed by its license file,
     * and shows the text in a scrollable dialog; any failure, such as a missing asset or bad JSON,
     * shows a message instead.
     */
    private void licenses() {
        io.execute(() -> {
            try {
                String index = read(getAssets().open("octopus/licenses/manifest.json"));
                JSONArray components = new JSONObject(index).getJSONArray("components");
                StringBuilder text = new StringBuilder();
                for (int position = 0; position < components.length(); position += 1) {
                    JSONObject component = components.getJSONObject(position);
                    text.append(component.getString("component")).append('\n')
                            .append(read(getAssets().open("octopus/licenses/" + component.getString("file"))))
                            .append("\n\n");
                }
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    TextView body = label(text.toString(), 12);
                    ScrollView scroll = new ScrollView(this);
                    scroll.addView(body);
                    new AlertDialog.Builder(this).setTitle("第三方许可").setView(scroll)
                            .setPositiveButton("关闭", null).show();
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!isDestroyed()) state.setText("请先准备资源后重试许可页");
                });
            }
        });
    }

    /**
     * Reads the whole stream in 8 KB chunks and decodes it as UTF-8; the try-with-resources closes
     * the input even when a read fails.
     */
    private String read(InputStream input) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toString("UTF-8");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each return picks up changes made in the system input method settings.
        if (state != null) refresh();
    }

    @Override
    public void onDestroy() {
        // Queued tasks still finish, but new ones are refused; their posted UI updates check
        // isDestroyed.
        io.shutdown();
        super.onDestroy();
    }
}
