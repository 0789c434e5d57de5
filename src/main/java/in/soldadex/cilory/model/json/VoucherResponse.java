/*
 * Adds no fields, so a voucher call's answer is read only through what GenericResponse provides.
 */
package in.soldadex.cilory.model.json;

public class VoucherResponse extends GenericResponse {
}
