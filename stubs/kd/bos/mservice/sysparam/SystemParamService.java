// Stand-in of the host platform: the system parameter service. A public parameter is read from
// the system property of that name.
package kd.bos.mservice.sysparam;

public class SystemParamService {

    public Object loadPublicParameterFromCache(String name) {
        return System.getProperty(name);
    }
}
