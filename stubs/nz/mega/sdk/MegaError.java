// Stand-in for the MEGA SDK's MegaError: the result code of a request or transfer of the disk-backed cloud
// stand-in (0 = fine, negative = failed).
package nz.mega.sdk;

public class MegaError {
    public static final int API_OK = 0;
    public static final int API_ETOOMANY = -6;
    public static final int API_ENOENT = -9;
    public static final int API_EACCESS = -11;
    public static final int API_EBLOCKED = -16;
    public static final int API_EOVERQUOTA = -17;
    public static final int API_EWRITE = -20;
    public static final int API_EREAD = -21;

    private final int errorCode;

    MegaError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Messages are Spanish text here; the SDK's getErrorString gives its own English messages for
     * these codes.
     */
    public String getErrorString() {
        switch (errorCode) {
            case API_OK:
                return "Sin error";
            case API_ETOOMANY:
                return "Demasiadas solicitudes";
            case API_ENOENT:
                return "No encontrado";
            case API_EACCESS:
                return "Acceso denegado";
            case API_EBLOCKED:
                return "Bloqueado";
            case API_EOVERQUOTA:
                return "Cuota excedida";
            case API_EWRITE:
                return "Error de escritura";
            case API_EREAD:
                return "Error de lectura";
            default:
                return "Error desconocido (" + errorCode + ")";
        }
    }

    @Override
    public String toString() {
        return getErrorString();
    }
}
