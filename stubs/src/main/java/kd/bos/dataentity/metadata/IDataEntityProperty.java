// Stand-in for the host platform (stubs/): a property of an entity type, as the plugins read it.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
