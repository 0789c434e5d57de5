package in.soldadex.cilory.model.json;

/**
 * The pincode-details answer: the pincode's city and state, or errors for an unknown pincode.
 */
public class PincodeResponse extends GenericResponse {
    private PincodeDetails details;

    public PincodeDetails getDetails() {
        return details;
    }
}
