/*
 * Shows a two-button AlertDialog built from the strings that newInstance stores in the fragment's
 * arguments, and reports the user's choice to the activity it is attached to. Create it through
 * newInstance, not the empty constructor, because onCreateDialog reads every text and the id from
 * getArguments. onAttach casts the host to the callback interface and onDetach drops it, so the
 * button handlers reach an activity only while the fragment is attached. The positive handler
 * passes valorAux back with the id; the negative handler passes only the id.
 */
package es.brasalor.messenger.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A yes/no question. The answer goes back to the host activity with the caller's id and valorAux,
 * so one activity can tell several questions apart.
 */
public class DialogFragmentPregunta extends DialogFragment {

    /**
     * Set in onAttach and cleared in onDetach. The click handlers read it at click time, not when
     * the dialog is built.
     */
    private DialogFragmentPreguntaInterface mListener;

    public interface DialogFragmentPreguntaInterface {
        void dialogPreguntaOnPossitiveButtonClick(String id, String valorAux);
        void dialogPreguntaOnNegativeButtonClick(String id);
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, for example
     * after a rotation. The arguments Bundle is restored with it, which is why all data travels
     * there and not in fields.
     */
    public DialogFragmentPregunta() {}

    public static DialogFragmentPregunta newInstance(String titulo, String mensaje, String botonSi,
                                                     String botonNo, String valorAux, String id) {
        DialogFragmentPregunta f = new DialogFragmentPregunta();

        Bundle args = new Bundle();
        args.putString("titulo", titulo);
        args.putString("mensaje", mensaje);
        args.putString("botonsi", botonSi);
        args.putString("botonno", botonNo);
        args.putString("valorAux", valorAux);
        args.putString("id", id);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the anonymous listeners can capture it. The Bundle comes back after
        // recreation, so the texts and the id survive it.
        final Bundle args = getArguments();
        final String id = args.getString("id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getString("titulo"))
                .setMessage(args.getString("mensaje"))
                .setPositiveButton(args.getString("botonsi"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // valorAux is read from the arguments at the moment of the click and
                        // handed back untouched, next to the id that tells questions apart.
                        mListener.dialogPreguntaOnPossitiveButtonClick(id, args.getString("valorAux"));
                    }
                })
                .setNegativeButton(args.getString("botonno"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.dialogPreguntaOnNegativeButtonClick(id);
                    }
                });
        return builder.create();
    }

    /**
     * The host activity must implement DialogFragmentPreguntaInterface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, this cast throws ClassCastException as
        // soon as the fragment attaches.
        mListener = (DialogFragmentPreguntaInterface) context;
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }
}
