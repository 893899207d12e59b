package com.rentero.balance.anybalance;

/**
 * Implementations may block the calling thread until the user answers.
 */
public interface CodeRetriever
{
    /**
     * Asks the user for a code
     * 
     * @param message
     *            Message text to show to the user
     * @param image
     *            Byte image to show to the user, can be null
     * @return captcha text
     */
    public String retrieveCode(String message, byte[] image);
}
