// Stand-in for the host platform (stubs/): a user field's editor.
package kd.bos.form.field;

public class UserEdit extends BasedataEdit {
}
