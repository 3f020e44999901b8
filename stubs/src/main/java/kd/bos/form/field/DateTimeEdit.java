// Stand-in for the host platform (stubs/): a date-time field's editor.
package kd.bos.form.field;

public class DateTimeEdit extends DateEdit {
}
