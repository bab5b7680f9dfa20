/*
 * A leanback guided step that asks for a new four-digit parental PIN and saves it under the
 * preference key the parental prompt compares against. onCreateGuidance supplies the title card,
 * onCreateActions adds one editable numeric action, and onGuidedActionEditedAndProceed validates
 * the edit when it is confirmed. A valid PIN is stored and the hosting activity is finished.
 * Otherwise a toast explains the problem, the field is cleared and focus stays on the action.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import br.com.veldavia.tv_mbox.JupiterTV;
import br.com.veldavia.tv_mbox.R;

import java.util.List;
import java.util.Objects;

public class ChangePasswordFragment extends GuidedStepSupportFragment{

    /**
     * Id of the single action, matched in the edit callback.
     */
    private final static int NEW_PASS = 4;
    private static final String TAG = "ChangePasswordFragment";

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = "Senha";
        String breadcrumb = "";
        String description = getActivity().getString(R.string.parental_set_new_password);
        Drawable icon = getActivity().getDrawable(R.drawable.ic_settings_parental_control);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        try {

            // Wrapped in try so a failure while building shows a toast instead of ending the step;
            // the action list then stays empty.
            actions.add(new GuidedAction.Builder(getActivity())
                    .id(NEW_PASS)
                    .title("Nova senha")
                    .description("")
                    .editDescription("")
                    .descriptionEditable(true)
                    .descriptionEditInputType(InputType.TYPE_CLASS_NUMBER)
                    .build());
        }catch (Exception e){
            Toast.makeText(getActivity(), "Erro ao configurar views: "+e, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public long onGuidedActionEditedAndProceed(GuidedAction action) {
        if(action.getId() == NEW_PASS){
            CharSequence new_pass = action.getEditDescription();
            // Exactly four characters, all digits, such as "1234", is stored with apply, which
            // writes asynchronously, and the host activity closes.
            if(new_pass.length() == 4 && TextUtils.isDigitsOnly(new_pass)){
                JupiterTV app = (JupiterTV) Objects.requireNonNull(getActivity()).getApplication();
                app.getPref().edit().putString("pref_parental_senha", new_pass.toString()).apply();
                getActivity().finishAfterTransition();
            }else{
                // The three length checks pick the message; four characters that include a
                // non-digit skip them all and reach the superclass without saving.
                if(new_pass.length() == 0){
                    showToast(getActivity(), "O campo de senha deve ser preenchido");
                    action.setEditDescription("");
                    return GuidedAction.ACTION_ID_CURRENT;
                }else if (new_pass.length() < 4) {
                    showToast(getActivity(), "A senha deve conter no mínimo 4 caracteres");
                    action.setEditDescription("");
                    return GuidedAction.ACTION_ID_CURRENT;
                } else if (new_pass.length() > 4) {
                    showToast(getActivity(), "A senha deve conter no máximo 4 caracteres");
                    action.setEditDescription("");
                    // Each rejection returns ACTION_ID_CURRENT so the same action stays focused
                    // for another try.
                    return GuidedAction.ACTION_ID_CURRENT;
                }
            }
        }
        return super.onGuidedActionEditedAndProceed(action);
    }

    public static void showToast(Context context, String msg){
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    public int onProvideTheme() {
        // Style resource applied to this guided step's views.
        return R.style.Theme_Example_Leanback_GuidedStep;
    }
}
