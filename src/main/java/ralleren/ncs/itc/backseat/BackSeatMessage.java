/*
 * Declares the callbacks through which BackSeatService reports to the rest of the app. The
 * JSONObject methods receive incoming back-seat messages, each routed by its MessageType, while
 * showToast and logException carry status text.
 */
package ralleren.ncs.itc.backseat;

import org.json.JSONObject;

public interface BackSeatMessage {
    public void showToast(String message);
    public void sendCreditCardUpdateToBackSeat(String card_holdername,String card_number);
    public void sendDriverIDToBackSeat();
    public void sendpaymentSuccessUpdateToBackSeat(boolean isSuccess);
    public void sendBackseatUpdateResponse(Boolean response);
    public void sendpaymentDetailsUpdateToBackSeat(Double sub_total,Double tip,Double taxes,Double promo,Double total);
    public void sendPromoCodeUpdateToBackSeat(String promo,String promo_message);
    public void sendTripUpdateToBackSeatDevice(String trip_id,String passengerName,String passenger_phone);
    public void sendCurrencyUpdateToBackSeat(String currency_alphabetic);
    public void sendSDHSAPIUrlToBackSeat(String sdhs_url);

    public void UpdatePaymentMethodSelectionOnBackSeat(String paymentMethod);
    public void openOrClosePaymentScreenOnBackSeat(boolean closeForm);
    /**
     * Called on the receiver thread for MessageType 3001. Like the other JSONObject callbacks, it
     * gets the parsed message after AckType has been overwritten with 2 and the acknowledgement
     * has been sent.
     */
    public void BackSeatTipUpdate(JSONObject msg);
    public void BackseatUpdateRequired(JSONObject msg);
    public void BackSeatDropOffAddressUpdate(JSONObject msg);
    public void BackSeatPaymentMethodSelectionUpdate(JSONObject msg);
    public void BackSeatPromoCodeUpdate(JSONObject msg);
    public void BackSeatRequestPaymentProcessing(JSONObject msg);

    public void BackSeatCreditCardUpdate(JSONObject msg);
    public void logException(String message);
    public void BackSeatIngenicoPaymentSucecssfull(JSONObject msg);


}
