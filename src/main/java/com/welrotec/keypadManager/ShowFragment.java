/*
 * Activity that collects a four-key PIN on a secure keypad and hands it to SoftTeeAdmin as user
 * data. onCreate checks the TEE status, then configures the shared KeypadModel, asking for double
 * entry when the TEE is not bootstrapped. It also registers a layout listener that creates the
 * keypad fragment once the frame has a size. Key presses are stored as key indices per entry, and
 * the OK key turns them into strings, checks that both entries match in double mode, stores the
 * first one and removes the keypad.
 */
package com.welrotec.keypadManager;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welrotec.common.securekeypad.listener.ICommunicationProtocol;
import com.welrotec.common.securekeypad.model.KeypadModel;
import com.welrotec.common.securekeypad.uihandler.KeypadDialogFragment;
import com.selvivan.glide.R;
import com.welrotec.teecompatibility.teec.SoftTeeAdmin;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class ShowFragment extends FragmentActivity implements ICommunicationProtocol {
    public static final String TAG =
            ShowFragment.class.getSimpleName();
    public List<Character> mKeyCharacterArray;
    /**
     * Slot 0 holds the first entry's index string, and slot 1 the confirmation entry in double
     * entry mode.
     */
    public String[] mFinalInput = new String[2];
    public List<Integer> mPressedKeysIndexForFirstEntry;

    /**
     * Read from KeypadModel.isDialog() in prepareKeypadModel. True shows the keypad as a dialog
     * and keeps the activity open after entry; false embeds it in frame_layout and finishes the
     * activity.
     */
    public static boolean showPopup = false;
    public List<Integer> mPressedKeysIndexForSecondEntry;

    public boolean bBootstrapStatus =  false;

    /**
     * One-shot guard for showKeypadView's layout-param fallback: -1 means not yet applied, and it
     * is incremented once the fallback runs.
     */
    public int count = -1;
    public KeypadModel mKeypadModel;
    public DialogFragment mDialogFragment;

    public static final int RANDOM_DATA_LENGTH = 16;

    public FrameLayout mFrameLayout;

    public static final int MAX_PIN_LEN = 4;

    public static final String KEY_FINAL_INPUT = "KEY_FINAL_INPUT";

    public FragmentManager mFragmentManager;

    public static final int SECURE_FLAG_SDK_VERSION_LIMIT = 11;


    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_layout);
        mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);

        mFragmentManager = getSupportFragmentManager();

        // FLAG_SECURE keeps the window contents out of screenshots and non-secure displays while
        // the PIN is typed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);

        // Must run before prepareKeypadModel, which reads bBootstrapStatus to choose double entry;
        // a tamper status throws here and stops onCreate.
        bBootstrapStatus = checkTeeStatus();
        prepareKeypadModel();

        // This only registers a layout listener; the keypad itself is created later, on a layout
        // pass where the frame has a size.
        updateViewLayout();

        if (showPopup) {
            mFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mKeypadModel.isDoublePasswordEntryMode();


        } else {
            findViewById(R.id.result_layout).setVisibility(View.GONE);
        }

        mPressedKeysIndexForFirstEntry = new ArrayList<Integer>();
        mPressedKeysIndexForSecondEntry = new ArrayList<Integer>();

    }

    /**
     * This method returns the index of the character in the original char array,
     * which is being pressed by the user.
     * This method helps us to get the entered values for pressed keys .
     *
     * @return : String : finalInput : containing the index of characters
     * which are being key entry by the user.
     */
    private String getFinalInput(int index) {

        // Concatenates the stored key indices, not their characters, as decimal text. With a
        // 10-key charset and presses 3, 12, 0, 7, index 12 is skipped and the result is "307". An
        // entry number other than 0 or 1, a null or empty charset, or no presses all give an empty
        // string.
        String finalInput = "";
        mKeyCharacterArray = mKeypadModel.getCharacterArray();
        if(mKeyCharacterArray != null) {
            if (mKeyCharacterArray.size() > 0) {
                List<Integer> list = null;
                if(index == 0) {
                    list = mPressedKeysIndexForFirstEntry;
                } else if(index == 1) {
                    list = mPressedKeysIndexForSecondEntry;
                }


                if(list != null)
                {
                    if(list.size() > 0) {

                        for (int i = 0; i < list.size(); i++) {
                            if (mKeyCharacterArray.size() > list.get(i)) {
                                finalInput = finalInput + list.get(i);
                            }
                        }

                    }
                }


            }
        }
        return finalInput;

    }

    private void prepareKeypadModel()
    {
        mKeypadModel = KeypadModel.getInstance();
        showPopup = mKeypadModel.isDialog();
        mKeypadModel.setTextLabel("Enter your PIN");

        // The charset arrives as UTF-8 bytes. If it is null, the NullPointerException is caught,
        // mCharset stays empty and the keypad gets an empty character list.
        byte[] characterArray = SoftTeeAdmin.getInstance()._getSkCharset();
        String mCharset = "";
        try {
            mCharset = new String(characterArray, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        char[] array = mCharset.toCharArray();
        List<Character> list =  new ArrayList<Character>();
        for (char value : array)
            list.add(value);

        mKeypadModel.setCharacterArray(list);

        mKeypadModel.setAutomaticOk(true);
        // Equal minimum and maximum lengths of MAX_PIN_LEN mean each entry has exactly four keys.
        mKeypadModel.setMinimumInputLength(MAX_PIN_LEN);
        mKeypadModel.setMaximumInputLength(MAX_PIN_LEN);
        mKeypadModel.setIsDialog(false);

        // When the TEE is not bootstrapped, the PIN is typed twice, and both entries must match
        // before it is stored.
        if(bBootstrapStatus == false)
        {
            mKeypadModel.setDoublePasswordEntryMode(true);

        }
        try {
            mKeypadModel.setSeed(1L);
        }
        catch (Exception e)
        {
            // Any failure from setSeed is rethrown unchecked as IllegalArgumentException, which
            // aborts onCreate.
            throw new IllegalArgumentException(e);
        }
        mKeypadModel.setLayoutRandomization(true);
    }

    @Override
    public void keyPressWithIndexForTextField(int keyIndex, int entry) {
        // -10: OK key
        if (keyIndex == -10) {

            // The OK key (-10) builds the input strings from the index lists. In double entry mode
            // both strings must be identical; otherwise a toast is shown and the lists and keypad
            // are left as they are.
            if (mKeypadModel.isDoublePasswordEntryMode()) {
                mFinalInput[0] = getFinalInput(0);
                mFinalInput[1] = getFinalInput(1);

                if (mFinalInput[0].compareTo(mFinalInput[1]) != 0) {
                    for (int i = 0; i < MAX_PIN_LEN; i++) {
                    }
                    Toast.makeText(getApplicationContext(), "PIN doesn't match", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                mFinalInput[0] = getFinalInput(0);
            }

            //Initialize SoftTEE with the entered PIN
          setUserData(mFinalInput[0]);

            //Remove the key pad dialog fragment
            removeFragment();


        // -20: backspace key
        } else if (keyIndex == -20) {
            if (entry == 0) {
                // Backspace (-20) drops the last index of its entry; entry 0 is the first entry,
                // and any other value is the second.
                mPressedKeysIndexForFirstEntry.remove(mPressedKeysIndexForFirstEntry.size() - 1);
            } else {
                mPressedKeysIndexForSecondEntry.remove(mPressedKeysIndexForSecondEntry.size() - 1);
            }

        } else {
            if (entry == 0) {
                // Any other keyIndex is a character key, and its index, not the character, is
                // appended in press order.
                mPressedKeysIndexForFirstEntry.add(keyIndex);
            } else {
                mPressedKeysIndexForSecondEntry.add(keyIndex);
            }
        }
    }

    /**
     * This method initializes SoftTEE with the entered pin
     *
     * @param pin : String
     */
    private void setUserData(String pin) {

        if (null != pin) {
            byte[] data = null;
            try {
                // The stored user data is the UTF-8 text of the index string from getFinalInput;
                // an encoding exception is ignored and nothing is stored.
                data = pin.getBytes("UTF-8");
                SoftTeeAdmin.getInstance()._setUserData(data);
            } catch (UnsupportedEncodingException e) {
            }

        }
    }

    @Override
    public void onError(String error) {

        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();

    }

    /**
     * This method is called to display the dialog fragment onto the activity.
     */

    public void showKeypadView() {
        if (null != mFrameLayout) {

            if (null != mFrameLayout) {
                // A zero size means the frame is not yet measured. The keypad is built only once
                // both dimensions are positive, and the size is passed to the model first.
                int height = mFrameLayout.getHeight();
                int width = mFrameLayout.getWidth();
                if (height > 0 && width > 0) {
                    try {
                        mKeypadModel.setKeypadHeight(height);
                        mKeypadModel.setKeypadWidth(width);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, " handle Message Height " + height);
                    Log.d(TAG, " handle Message Width " + width);
                    // Setting mDialogFragment is what lets the layout listener unregister itself,
                    // so the fragment is created once.
                    mDialogFragment = new KeypadDialogFragment(this);
                    final FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                    if (showPopup) {
                        // Set the value of ratio in which dialog will be made of screen.
                        mKeypadModel.setDialogHeightToScreenRatio(0.6);
                        mKeypadModel.setDialogWidthToScreenRatio(0.6);
                        mDialogFragment.show(mFragmentTransaction, TAG);
                    } else {
                        mFragmentTransaction.add(R.id.frame_layout, mDialogFragment);
                        mFragmentTransaction.commit();
                    }

                } else if (count == -1) {

                    // Runs at most once, guarded by count. Each zero dimension becomes
                    // MATCH_PARENT and positive ones are kept, so width 0 and height 800 become
                    // MATCH_PARENT and 800. setLayoutParams then requests another layout pass. The
                    // cast requires frame_layout's parent to be a LinearLayout.
                    Log.d(TAG, "Heigth or width value is coming less than zero so updating layout params.");
                    LinearLayout.LayoutParams mParams = (LinearLayout.LayoutParams) mFrameLayout.getLayoutParams();
                    mParams.width = (width > 0 ? width : LinearLayout.LayoutParams.MATCH_PARENT);
                    mParams.height = (height > 0 ? height : LinearLayout.LayoutParams.MATCH_PARENT);
                    mFrameLayout.setLayoutParams(mParams);
                    count++;
                }
            }
        }

    }


    /**
     * @PURPOSE
     *
     * This method updates the view layout and calls the showKeypadView method on success
     *
     */

    private void updateViewLayout() {

        // Calls showKeypadView on every global layout pass until mDialogFragment is set, then
        // unregisters, so an unmeasured frame is retried on the next pass.
        mFrameLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // We no longer want to listen for notifications, so we remove the listener
                        showKeypadView();
                        // The listener removes itself once the keypad is created, so the keypad is
                        // added once from here.
                        if (mDialogFragment != null) {
                            mFrameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });

    }

    private boolean checkTeeStatus()
    {
        // -1 throws and aborts the caller, 0 means bootstrapped, and any other status counts as
        // not bootstrapped.
        int status = SoftTeeAdmin.getInstance()._checkTeeStatus();
        // -1: tamper detected
        if(status == -1)
        {
            throw new RuntimeException("Tamper detected during method call");
        }
       return (status == 0);
    }

    /**
     * This method removes the Fragment .
     *
     * @PURPOSE : To remove the fragment from fragment transition , once the user has entered the pin,
     *
     */
   private void removeFragment()
   {

       // The fragment is dismissed if it is visible and also removed by a transaction, which
       // covers both the dialog case and the embedded case.
       FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
       if(mDialogFragment != null) {
           if(mDialogFragment.isVisible()) {
               mDialogFragment.dismiss();

           }
           mFragmentTransaction.remove(mDialogFragment);
       mFragmentTransaction.commit();
       }
       // In embedded mode the activity finishes once the PIN is stored; in dialog mode it stays
       // open.
       if(showPopup == false) {
           finish();
       }
   }

    /**
     * Returns the SHA-256 hash of the given array, or an empty array on failure.
     */
    private byte[] getHash(byte[] array)
    {
        try
        {
            // Success yields the 32-byte digest; the NullPointerException handled below is what a
            // null array raises inside digest.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.reset();
            return sha256.digest(array);
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return new byte[0];
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return new byte[0];
        }
    }

}
