/*
 * Text editor that either edits an existing file in place or composes a new named note that is
 * handed to a background service. onCreate gathers the path, name and text from the launching
 * intent, filling gaps from saved state and, for an existing file, from the file itself. When a
 * path is given, the done action writes straight back to it. Otherwise it validates the name and
 * text, checks for name conflicts and starts the cloak_text operation, whose result comes back to
 * handleCloak. Back and up ask for confirmation when the text is non-empty and has changed, and
 * dialog answers are routed through onClick.
 */
package com.belvivik.cloak.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.cloak.utils.Constants;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.OperationDialog;
import com.belvivik.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class TextEntryActivity extends CloakActivity {

    private static final int MENU_DONE = Menu.FIRST;

    private EditText mFileName;
    private EditText mText;
    private String path;
    private String fileName;
    private String note;
    /**
     * Set by the text watcher on any edit and kept across recreation, so the exit confirmation
     * still appears after a configuration change.
     */
    private boolean mChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent i = getIntent();
        path = i.getStringExtra(Constants.EX_PATH);
        fileName = i.getStringExtra(Constants.EX_FILE_NAME);
        note = i.getStringExtra(Constants.EX_TEXT);

        // Intent extras take priority; saved values only fill fields the intent left empty.
        if (savedInstanceState != null) {
            mChanged = savedInstanceState.getBoolean(Constants.EX_CHANGED, false);
            if (TextUtils.isEmpty(path)) {
                path = savedInstanceState.getString(Constants.EX_PATH);
            }
            if (TextUtils.isEmpty(fileName)) {
                fileName = savedInstanceState.getString(Constants.EX_FILE_NAME);
            }
            if (TextUtils.isEmpty(note)) {
                note = savedInstanceState.getString(Constants.EX_TEXT);
            }
        }

        if (!TextUtils.isEmpty(path)) {
            if (TextUtils.isEmpty(fileName)) {
                // When no explicit name is given, the title comes from the path through
                // StringUtil.basename.
                fileName = StringUtil.basename(path);
            }

            if (TextUtils.isEmpty(note)) {
                try {
                    // Loads the file content only when no text was passed in or restored, so
                    // restored edits are not overwritten by the file.
                    note = FileUtils.readFileToString(new File(path));
                } catch (IOException e) {
                    logger.warn("Unable to read {}", path, e); //NOI18N
                    // A read failure shows a toast and finishes the activity.
                    showToast(R.string.error_reading_file);
                    finish();
                }
            }
        }

        setContentView(R.layout.text_editor);
        setupWidgets(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captures the live editor text, which may differ from the text loaded at start.
        note = mText.getText().toString();
        outState.putString(Constants.EX_FILE_NAME, fileName);
        outState.putString(Constants.EX_TEXT, note);
        outState.putBoolean(Constants.EX_CHANGED, mChanged);
    }

    private void setupWidgets(Bundle data) {
        mFileName = (EditText) findViewById(R.id.et_fileName);
        mText = (EditText) findViewById(R.id.et_fileData);

        // With a known name, the name field is hidden and the name becomes the title. Otherwise
        // the field is prefilled with the name of the file returned by CloakUtils.createTextFile,
        // minus its extension, and stays editable; it is left empty if that file is null.
        if (!TextUtils.isEmpty(fileName)) {
            mFileName.setText(fileName);
            mFileName.setVisibility(View.GONE);
            setTitle(fileName);
        } else {
            final File f = CloakUtils.createTextFile(this);
            if (f != null) {
                final String name = StringUtil.removeExtension(f.getName());
                mFileName.setText(name);
            }
        }

        // The text is set before the watchers are attached, so filling the editor does not mark it
        // as changed.
        if (!TextUtils.isEmpty(note)) {
            mText.setText(note);
        }

        mFileName.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Keeps fileName trimmed and in step with the name field.
                fileName = s.toString().trim();
            }
        });

        mText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                mChanged=true;
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, MENU_DONE, 1, R.string.done);
        item.setIcon(R.drawable.check);

        // Keeps the done action in the action bar with its text, never in the overflow menu.
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    /**
     * Returns true when a confirmation dialog was shown and the activity stays open. Otherwise it
     * finishes at once and returns false, so empty or unchanged text never triggers a prompt.
     */
    private boolean displayExitDialog() {
        if (mText.getText().length() > 0 && mChanged) {
            showOperationDialog(Constants.TAG_EXIT, OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
                    .setText(R.string.text_edit_exit_conf)
                    .setPositiveButton(R.string.yes)
                    .setNegativeButton(R.string.word_no)
                    .build());
            return true;
        }
        finish();
        return false;
    }

    private void checkDataAndCloak() {
        // Checks run in order: a valid name, non-empty text, a usable output directory, then no
        // name conflict. Each failure shows a message and leaves the editor open.
        fileName = StringUtil.trimText(mFileName);
        if (!StringUtil.isValidDocumentName(fileName)) {
            showToast(R.string.enter_valid_title);
        } else if (mText.getText().length() == 0) {
            showToast(R.string.no_data_in_file);
        } else {
            note = mText.getText().toString();

            final File dir = CloakUtils.getDir(this);
            if (dir != null && dir.exists() && dir.isDirectory()) {
                final String path = dir.getAbsolutePath();
                final File cloakFile = new File(path + "/" + fileName + ".clk");
                final File txtFile = new File(path + "/" + fileName + ".txt");
                // Both extensions are checked. Example: the name report conflicts if report.clk or
                // report.txt already exists in the directory.
                if (!cloakFile.exists() && !txtFile.exists()) {
                    // The request id links the progress dialog to the service operation, so the
                    // result can be matched to it.
                    final Long requestId = getRequestId();
                    showOperationDialog(Constants.TAG_CLOAK,
                            OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
                                    .setText(R.string.encrypting_file)
                                    .setOperationId(requestId)
                                    .build()
                    );
                    startService(CloakOperations.createIntent(this, "cloak_text", requestId)
                            .putExtra(CloakService.Params.Cloak.NAME.name(), fileName)
                            .putExtra(CloakService.Params.Cloak.TEXT.name(), mText.getText().toString()));
                } else {
                    //file exists in either clk or txt format
                    showOperationDialog("tag_duplicate_name",
                            OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
                                    .setText(R.string.file_name_conflict)
                                    .setNeutralButton(android.R.string.ok)
                                    .build());
                }
            } else {
                showToast(R.string.error_io);
            }

        }
    }

    private void saveTextFile() {
        try {
            // Overwrites the file at path with the editor text and finishes. A write failure
            // shows an error and keeps the editor open.
            BufferedWriter writer = new BufferedWriter(new FileWriter(path));
            writer.write(mText.getEditableText().toString());
            writer.close();
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            showToast(R.string.error_io);
        }
    }

    @OpHandler("cloak_text")
    public void handleCloak(Intent i) {
        // A missing status extra defaults to 0 and is treated as success, which finishes the
        // editor.
        int status = i.getIntExtra(CloakService.EX_STATUS, 0);
        if (status == 0) {
            dismissOperationDialog();
            finish();
        } else {
            dismissOperationDialog();
            showErrorDialog("tag_error", status);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DONE:
                // No path means a new note to cloak; a path means overwriting that file.
                if (TextUtils.isEmpty(path)) {
                    checkDataAndCloak();
                } else {
                    saveTextFile();
                }
                break;
            case android.R.id.home:
                displayExitDialog();
                break;
            default:
                break;
        }
        // Returns true for every item, including home, so the superclass never handles any of
        // them.
        return true;
    }


    @Override
    public void onBackPressed() {
        // Runs the default back handling only when no dialog was shown, in which case
        // displayExitDialog has already called finish.
        boolean exitDialog = displayExitDialog();
        if (!exitDialog) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // nothing
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OperationDialog odialog = getOperationDialog();
        String tag = odialog == null ? null : odialog.getStringTag();
        // Only a positive answer on the exit dialog leaves the editor. Every other click,
        // including the negative exit answer and the OK on the name-conflict dialog, just
        // dismisses the current dialog.
        if (odialog != null && dialog == odialog.getDialog() && tag != null && tag.equals(Constants.TAG_EXIT)
                && which == DialogInterface.BUTTON_POSITIVE) {
            finish();
        } else {
            dismissOperationDialog();
        }

    }


}
