// Opens the host runner: the project's forms on the stand-in of the host platform (stubs/).
import standin.*;
import kd.bos.form.MessageBoxResult;
import kd.bos.dataentity.entity.DynamicObject;

FormView form = Host.openNew("fcc_sourcesys");
Host.setValue(form, "number", "KDIERP");
Host.setValue(form, "ispreset", true);
Host.operate(form, "save");
System.out.println(Host.show(Host.openRecord("fcc_sourcesys", form.getModel().getValue("id"))));
