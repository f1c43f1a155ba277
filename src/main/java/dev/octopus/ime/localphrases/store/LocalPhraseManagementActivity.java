/*
 * Lets the user edit the quick phrase list through LocalPhraseClient. onCreate builds the screen
 * and calls reload, whose RELOADED reply goes to show, which copies the snapshot's revision and
 * items into the fields that render draws from. The 编辑, 删除 and 添加话术 buttons change only the
 * in-memory items list. save sends that list with the stored revision, and both SAVED and CONFLICT
 * replies pass through show, so the returned snapshot replaces whatever was on screen. The save
 * button stays disabled until a read has succeeded and while a read or save is in flight.
 */
package dev.octopus.ime.localphrases.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Edits the 快捷话术 the keyboard's quick phrase panel inserts. Edits stay on this screen until
 * 保存, which replaces the whole list at the revision it was read at; a list changed elsewhere
 * meanwhile is shown instead and the edits are dropped. Built in code like KeyboardSetupActivity.
 */
public final class LocalPhraseManagementActivity extends Activity {
    private LocalPhraseClient client;
    private TextView state;
    private LinearLayout list;
    private Button save;
    /**
     * Revision of the last snapshot shown. save sends it as the expected revision, so the store
     * refuses the list if another writer saved past it.
     */
    private long revision;
    private final List<Phrase> items = new ArrayList<>();
    /** True once a list was read, so a save never replaces phrases this screen hasn't seen. */
    private boolean loaded;

    /**
     * Converts dp to pixels by the screen density, rounded; for example 48 at density 2.75 gives
     * 132.
     */
    private int dp(int value) {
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

    private Button button(LinearLayout parent, String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        parent.addView(button);
        return button;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new LocalPhraseClient(this);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(32));
        root.setBackgroundColor(Color.rgb(246, 247, 246));
        scroll.addView(root);
        setContentView(scroll);
        root.addView(label("快捷话术", 24));
        state = label("正在读取话术…", 16);
        root.addView(state);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        button(root, "添加话术", () -> edit(-1));
        save = button(root, "保存", this::save);
        button(root, "重新读取", this::reload);
        // Save stays off until the first read lands; show and render turn it on through loaded.
        save.setEnabled(false);
        reload();
    }

    private void reload() {
        save.setEnabled(false);
        // Any other status leaves items and revision untouched and restores save only if an
        // earlier read succeeded. The snapshot is used only on RELOADED, because the other
        // statuses reaching here carry none.
        client.reload((status, snapshot) -> {
            if (status == LocalPhraseAuthority.Status.RELOADED) show(snapshot, "共 " + snapshot.items.size() + " 条");
            else { state.setText(message(status)); save.setEnabled(loaded); }
        });
    }

    /** Replaces the edits with what is stored. */
    private void show(PhraseSnapshot snapshot, String message) {
        // The revision and items are replaced together, so the next save is checked against the
        // list now shown.
        revision = snapshot.revision;
        items.clear();
        items.addAll(snapshot.items);
        loaded = true;
        state.setText(message);
        render();
    }

    private void render() {
        // Rows are rebuilt from items on every change. Each button captures its index at draw
        // time, so every change to items must be followed by render to keep those indices matching
        // the list.
        list.removeAllViews();
        for (int index = 0; index < items.size(); index++) {
            final int position = index;
            Phrase item = items.get(index);
            list.addView(label(item.title + "\n" + item.text, 16));
            LinearLayout row = new LinearLayout(this);
            button(row, "编辑", () -> edit(position));
            button(row, "删除", () -> { items.remove(position); render(); state.setText("已删除，保存后生效"); });
            list.addView(row);
        }
        save.setEnabled(loaded);
    }

    /** position -1 adds a phrase. The phrase rules are checked here, before the list changes. */
    private void edit(int position) {
        // The limit applies only when adding; editing an existing row never grows the list.
        if (position < 0 && items.size() >= PhraseSnapshot.LIMIT) {
            state.setText("最多保存 " + PhraseSnapshot.LIMIT + " 条话术");
            return;
        }
        Phrase old = position < 0 ? null : items.get(position);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText title = new EditText(this);
        title.setHint("标题（最多 40 字）");
        EditText text = new EditText(this);
        text.setHint("话术内容（最多 1000 字）");
        if (old != null) { title.setText(old.title); text.setText(old.text); }
        form.addView(title);
        form.addView(text);
        new AlertDialog.Builder(this).setTitle(old == null ? "添加话术" : "编辑话术").setView(form)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    Phrase phrase;
                    try {
                        // The Phrase constructor enforces the rules. An edited phrase keeps its
                        // id, and a new one gets a random UUID. On refusal the message is chosen
                        // by the exception text, the dialog closes and items is left unchanged.
                        phrase = new Phrase(old == null ? UUID.randomUUID().toString() : old.id,
                                title.getText().toString(), text.getText().toString());
                    } catch (IllegalArgumentException invalid) {
                        state.setText("PHRASE_TITLE".equals(invalid.getMessage())
                                ? "标题须为一行可见文字，最多 40 字" : "内容须有可见文字，最多 1000 字");
                        return;
                    }
                    if (old == null) items.add(phrase); else items.set(position, phrase);
                    render();
                    state.setText("已修改，保存后生效");
                }).show();
    }

    private void save() {
        // While a save is in flight save stays off. SAVED and CONFLICT turn it back on through
        // show and render, and any other failure turns it back on directly with the edits kept.
        save.setEnabled(false);
        state.setText("正在保存…");
        // client.replace encodes items before queuing the call, so edits made while the save is
        // running are not part of what is sent.
        client.replace(revision, items, (status, snapshot) -> {
            if (status == LocalPhraseAuthority.Status.SAVED) show(snapshot, "已保存");
            else if (status == LocalPhraseAuthority.Status.CONFLICT) show(snapshot, "话术已在别处更改，已显示最新内容，请重新编辑");
            else { state.setText(message(status)); save.setEnabled(true); }
        });
    }

    /**
     * The default branch covers UNAVAILABLE and any status not listed.
     */
    private String message(LocalPhraseAuthority.Status status) {
        switch (status) {
            case INVALID: return "话术不符合要求，未保存";
            case FAILED: return "保存失败，请重试";
            case UNKNOWN: return "话术数据暂不可用";
            default: return "话术服务暂不可用，请稍后重试";
        }
    }

    @Override
    public void onDestroy() {
        // After close, replies still in flight are dropped, so no callback touches this destroyed
        // screen.
        client.close();
        super.onDestroy();
    }
}
