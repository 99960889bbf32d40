/*
 * Shows a modal prompt with one text field, pre-filled with the given text and fully selected, and
 * reports the outcome to the host activity through DialogIntroducirTituloInterface. The host must
 * implement that interface, because onAttach casts the activity to it. OK returns the typed text
 * together with the idDialog passed to newInstance, so one activity can tell several prompts
 * apart. The soft keyboard opens shortly after creation and is hidden after either button is
 * pressed.
 */
package es.brasalor.messenger.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DialogIntroducirTitulo extends DialogFragment {

    private EditText etTexto;
    private String idDialog;

    /**
     * Interface para la comunicación del DialogFragment con la Activity.
     */
    private DialogIntroducirTituloInterface mListener;

    public interface DialogIntroducirTituloInterface{
        void dialogPreguntaOnOkButtonClick(String resultado, String idDialog);
        void dialogPreguntaOnCancelButtonClick();
    }

    public DialogIntroducirTitulo() {}


    public DialogIntroducirTitulo newInstance (String titulo, String hint, String botonOk, String idDialog) {
        DialogIntroducirTitulo f = new DialogIntroducirTitulo();

        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreateDialog, and fragment arguments
        // survive recreation, unlike constructor parameters.
        args.putString("titulo", titulo);
        args.putString("hint", hint);
        args.putString("botonok", botonOk);
        args.putString("idDialog", idDialog);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String titulo = getArguments().getString("titulo");
        String hint = getArguments().getString("hint");
        String botonOk = getArguments().getString("botonok");
        // Kept in a field so the OK listener can hand it back to the host.
        idDialog = getArguments().getString("idDialog");

        etTexto = new EditText(getActivity());
        etTexto.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The hint is set as real text, not as a placeholder, and mostrarTeclado later selects all
        // of it so the first keystroke replaces it.
        etTexto.setText(hint);

        // Only schedules the keyboard; the posted task runs after this method returns and the
        // dialog exists.
        mostrarTeclado();

        builder.setTitle(titulo)
                .setView(etTexto)
                .setPositiveButton(botonOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // Read at click time, so it holds what the user typed.
                        String textoIntroducido = etTexto.getText().toString();

                        // Send the event to the host activity
                        mListener.dialogPreguntaOnOkButtonClick(textoIntroducido, idDialog);

                        ocultarTeclado();
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Send the event to the host activity
                        mListener.dialogPreguntaOnCancelButtonClick();

                        ocultarTeclado();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Muestra el teclado después de un tiempo para que funcione correctamente.
     */
    private void mostrarTeclado() {
        // The 200 ms delay lets the dialog's window come up first, and the Handler binds to the
        // calling thread's looper, the main thread here, so the task may touch the views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etTexto, InputMethodManager.SHOW_IMPLICIT);
                etTexto.requestFocus();
                etTexto.selectAll();
            }
        },200);
    }


    /**
     * Oculta el teclado
     */
    private void ocultarTeclado() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs etTexto's window token, so it has to run while the field is attached, as it is
        // inside the button callbacks.
        imm.hideSoftInputFromWindow(etTexto.getWindowToken(), 0);
    }


    /**
     * Throws ClassCastException if the activity does not implement
     * DialogIntroducirTituloInterface.
     */
    @Override
    public void onAttach(Activity activity) {
        // Instanciamos el listener con el contexto de la activity.
        this.mListener = (DialogIntroducirTituloInterface) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        // Dropped so the fragment keeps no reference to an activity it has left.
        mListener = null;
        super.onDetach();
    }
}
