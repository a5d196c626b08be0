/*
 * Generic create, read, update, upsert and delete contract over objects identified by an ID type.
 * Writes may fail with DirtyWriteException or IOException.
 */
package de.fenbetia.depositbox;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

public interface CrudRepository<DataType,ID> {

    ID create(DataType data) throws DirtyWriteException, IOException;
    ID update(DataType data) throws DirtyWriteException, IOException;

    ID upsert(DataType data) throws DirtyWriteException, IOException;

    Optional<DataType> read(ID id);

    void deleteAllData() throws IOException;

    boolean delete(ID fileToDelete) throws IOException;

    Collection<DepositItem> getAllItems();

}
