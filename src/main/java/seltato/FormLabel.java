package seltato;

import javax.swing.JLabel;

/** A label of a form. */
public class FormLabel extends JLabel {
}
