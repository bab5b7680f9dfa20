/*
 * Shows a screen-limit error page with a retry button that runs a listener supplied by the caller,
 * above a list of rows built from a JSON array. The caller must call setOnClickListener and
 * setViews before the view is created, because onCreateView reads both fields once and later calls
 * change nothing already on screen. Each array element becomes one horizontal row of two white
 * 18sp labels.
 */
package br.com.veldavia.tv_mbox.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import br.com.veldavia.tv_mbox.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErroLimiteTelaFragment extends Fragment {

    private static final boolean TRANSLUCENT = true;
    public static final String TAG = "ErroLimiteTelaFragment";

    View.OnClickListener onClickListener;
    public void setOnClickListener(View.OnClickListener listener) {
        this.onClickListener = listener;
    }

    JSONArray views = null;
    public void setViews(JSONArray views) {
        this.views = views;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.screens_limit, container, false);

        Button button = root.findViewById(R.id.tentar_novamente);
        // Focus goes to the retry button so key input lands on it at once, without any navigation
        // first.
        button.requestFocus();
        button.setOnClickListener(onClickListener);

        LinearLayout views_container = root.findViewById(R.id.views_container);

        // A null array leaves the container empty, so only the button is shown.
        if (views != null) {
            for (int i=0; i<views.length(); i++) {
                try {
                    JSONObject view = (JSONObject) views.get(i);
                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    TextView tipoDispositivo = new TextView(getActivity());
                    LinearLayout.LayoutParams tipoDispositivoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tipoDispositivo.setLayoutParams(tipoDispositivoParams);
                    tipoDispositivo.setTextColor(getActivity().getResources().getColor(R.color.white));
                    tipoDispositivo.setTextSize(18);

                    tipoDispositivo.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.oxygenbold),  Typeface.BOLD);
                    // Both keys are read before the row is added, so an element missing either key
                    // throws JSONException and its whole row is dropped, while later elements
                    // still render.
                    tipoDispositivo.setText(view.getString("tipo_dispositivo"));
                    TextView titulo = new TextView(getActivity());
                    LinearLayout.LayoutParams tituloParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    titulo.setLayoutParams(tituloParams);
                    titulo.setTextColor(getActivity().getResources().getColor(R.color.white));
                    titulo.setTextSize(18);
                    titulo.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.oxygenregular));
                    // With tipo_dispositivo "A" and titulo "B", the row reads "A" in bold followed
                    // by " - B" in regular weight.
                    titulo.setText(String.format(" - %s", view.getString("titulo")));

                    linearLayout.addView(tipoDispositivo);
                    linearLayout.addView(titulo);
                    views_container.addView(linearLayout);

                } catch (JSONException e) {
                    // The exception is only logged, and the loop moves on to the next index.
                    e.printStackTrace();
                }
            }
        }

        return root;
    }

}
