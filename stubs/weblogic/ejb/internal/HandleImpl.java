/* Part of the WebLogic 6.1 server stand-in: the handle of a bean object, holding its RMI stub. */
package weblogic.ejb.internal;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

public class HandleImpl implements Handle {
    private final EJBObject stub;

    HandleImpl(EJBObject stub) {
        this.stub = stub;
    }

    /** The bean object; a RemoteException when it has been removed or its server is gone. */
    public EJBObject getEJBObject() throws RemoteException {
        stub.getEJBHome();
        return stub;
    }
}
