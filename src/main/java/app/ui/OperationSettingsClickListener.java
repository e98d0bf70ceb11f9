/*
 * Validates the operation-settings form when its button is clicked, builds an OperationSettings
 * from the widgets given to the constructor, and saves it with the chosen operation mode and
 * horizon through the activity's repository. After saving it refreshes the summary shown under the
 * "operation" key and reports the result by toast. A local flag sorts failures into input errors
 * and save errors.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalrorio.mobile.MainActivity;
import com.jalrorio.mobile.model.OperationControlPolicy;
import com.jalrorio.mobile.model.OperationMode;
import com.jalrorio.mobile.model.OperationSettings;
import com.jalrorio.mobile.model.PortfolioPositionLimitPolicy;

/** 입력된 운용 설정을 검증하고 저장합니다. */
public final class OperationSettingsClickListener implements android.view.View.OnClickListener {

    /**
     * The fields hold form widgets whose values are read only at click time, so each click saves
     * what the screen shows at that moment.
     */
    public final MainActivity activity;
public final Spinner rebalanceSpinner;
public final EditText maxPositionsInput;
public final CheckBox optionA;
public final CheckBox optionB;
public final EditText ratioA;
public final EditText ratioB;
public final EditText notes;
public final EditText valueA;
public final EditText valueB;
public final EditText valueC;
public final EditText valueD;
public final EditText countA;
public final EditText countB;
public final EditText ratioC;
public final EditText ratioD;
public final Spinner modeSpinner;
public final Spinner horizonSpinner;

public OperationSettingsClickListener(MainActivity activity, EditText maxPositionsInput, CheckBox optionA, CheckBox optionB, Spinner rebalanceSpinner, EditText ratioA, EditText ratioB, EditText notes, EditText valueA, EditText valueB, EditText valueC, EditText valueD, EditText countA, EditText countB, EditText ratioC, EditText ratioD, Spinner modeSpinner, Spinner horizonSpinner) {
this.activity=activity;
this.maxPositionsInput=maxPositionsInput;
this.optionA=optionA;
this.optionB=optionB;
this.rebalanceSpinner=rebalanceSpinner;
this.ratioA=ratioA;
this.ratioB=ratioB;
this.notes=notes;
this.valueA=valueA;
this.valueB=valueB;
this.valueC=valueC;
this.valueD=valueD;
this.countA=countA;
this.countB=countB;
this.ratioC=ratioC;
this.ratioD=ratioD;
this.modeSpinner=modeSpinner;
this.horizonSpinner=horizonSpinner;
}

    @Override
    public final void onClick(android.view.View view) {
        // An exception while reading input ends in the number toast; one while saving is reported as a save error.
        boolean saving=false;
        try {
            // Checked first so an out-of-range count stops with its own message before anything is
            // built or saved; a non-numeric entry throws here and ends in the number toast.
            int maxPositions=MainActivity.readInt(maxPositionsInput);
            if(!PortfolioPositionLimitPolicy.validMaximum(maxPositions)){
                activity.showToast("최대 보유 종목 수는 1~30개입니다.");
                return;
            }

            // 백분율 입력값은 비율로 바꿔 저장합니다.
            OperationSettings s=new OperationSettings(
                    optionA.isChecked(),
                    optionB.isChecked(),
                    OperationSettings.Rebalance.values()[rebalanceSpinner.getSelectedItemPosition()],
                    MainActivity.readInt(maxPositionsInput),
                    MainActivity.readDouble(ratioA)/100.0,
                    MainActivity.readDouble(ratioB)/100.0,
                    notes.getText().toString(),
                    MainActivity.readDouble(valueA),
                    MainActivity.readDouble(valueB),
                    MainActivity.readDouble(valueC),
                    MainActivity.readDouble(valueD),
                    MainActivity.readInt(countA),
                    MainActivity.readInt(countB),
                    MainActivity.readDouble(ratioC)/100.0,
                    MainActivity.readDouble(ratioD)/100.0);
            // Reaching this line means every field parsed, including the Rebalance index taken
            // from the spinner position, which must follow enum order; an out-of-range index
            // throws earlier and is reported as a number error.
            saving=true;
            // From here on, an exception from either save, the mode label lookup or the summary
            // update gets the save-error toast with the exception's message.
            activity.repository.saveOperationSettings(s);
            // The mode is the OperationMode at the spinner position; the horizon is derived from
            // its own spinner's position by OperationControlPolicy.
            activity.repository.saveOperationMode(
                    OperationMode.values()[modeSpinner.getSelectedItemPosition()],
                    OperationControlPolicy.horizonFromSelection(horizonSpinner.getSelectedItemPosition()));
            // The label is read back from the repository after saving, so a maximum of 10 gives a
            // summary of the form "label · 최대 10종목".
            String modeLabel=activity.repository.currentOperationMode().label;
            activity.setSettingsValue("operation", modeLabel+" · 최대 "+s.maxPositions+"종목");
            activity.showToast("운용 설정이 저장되어 다음 주문계획부터 반영됩니다.");
        } catch (Exception e) {
            if(saving){
                activity.showToast("운용 설정 저장 중 오류가 발생했습니다: "+MainActivity.errorMessage(e));
            } else {
                activity.showToast("숫자 설정값을 확인하세요.");
            }
        }
    }
}
