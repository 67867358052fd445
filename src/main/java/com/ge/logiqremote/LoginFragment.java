/*
 * Switches the login panel between three sub-panels and an error line, and forwards the Scan and
 * Log in buttons to the hosting RemoteBluetooth. panelId and errorId hold what should be shown.
 * The show methods change them and call updateView, which applies them only while a view exists.
 * onCreateView calls it again, so a change made earlier still appears.
 */
package com.ge.logiqremote;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The login panel over the remote controls: the connect prompt, the login form or the connecting
 * state, with an error line above them. RemoteBluetooth may call the show methods before the view
 * exists, so the fragment keeps what it was asked to show and shows it once the view is made.
 */
public class LoginFragment extends Fragment {
    /**
     * Which of the three sub-panels is visible; the connect prompt until told otherwise.
     */
    private int panelId = R.id.connectPanel;
    // 0 when no error is shown. The error stays until the user presses a button again.
    private int errorId = 0;

    private View root;
    private EditText operatorIdField;
    private EditText passwordField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_login, container, false);
        operatorIdField = root.findViewById(R.id.operatorIdField);
        passwordField = root.findViewById(R.id.passwordField);

        root.findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press hides the previous error before a new scan or login starts.
                clearError();
                ((RemoteBluetooth)getActivity()).launchBarcodeScanner();
            }
        });
        root.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearError();
                ((RemoteBluetooth)getActivity()).connectWithCredentials(
                        operatorIdField.getText().toString(), passwordField.getText().toString());
            }
        });

        // Applies any panel or error recorded before the view existed.
        updateView();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the view gone, later show calls only record what to show.
        root = null;
    }

    public void showConnectPrompt() {
        showPanel(R.id.connectPanel);
    }

    public void showLoginForm() {
        showPanel(R.id.loginPanel);
    }

    public void showConnectingState() {
        showPanel(R.id.connectingPanel);
    }

    public void showLoginError() {
        showError(R.string.loginError);
    }

    public void showConnectError() {
        showError(R.string.connectError);
    }

    /**
     * Unlike the show methods, these two are not remembered; without a view they do nothing.
     */
    public void clearLoginFields() {
        if (root != null) {
            operatorIdField.setText("");
            passwordField.setText("");
        }
    }

    public void hideKeyboard() {
        if (root != null) {
            InputMethodManager imm = (InputMethodManager)root.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
        }
    }

    private void showPanel(int id) {
        panelId = id;
        updateView();
    }

    private void showError(int id) {
        errorId = id;
        updateView();
    }

    private void clearError() {
        showError(0);
    }

    private void updateView() {
        if (root == null) {
            return;
        }
        for (int id : new int[] { R.id.connectPanel, R.id.loginPanel, R.id.connectingPanel }) {
            // Exactly one sub-panel is visible; GONE rather than INVISIBLE, so the hidden ones
            // take no space.
            root.findViewById(id).setVisibility(id == panelId ? View.VISIBLE : View.GONE);
        }

        TextView error = root.findViewById(R.id.loginError);
        // 0 is not a string resource, so the text is set only for a real id; on 0 the old text
        // stays but is hidden.
        if (errorId != 0) {
            error.setText(errorId);
        }
        error.setVisibility(errorId != 0 ? View.VISIBLE : View.GONE);
    }
}
