/*
 * Response whose generic data payload is a single TerminalDto, exposed through getTerminal.
 * toString prints the terminal, the success flag and the message.
 */
package com.torrovio.api.dto.response;

import com.torrovio.model.dto.api.TerminalDto;

public class AssignTerminalResponse extends ApiResponse<TerminalDto> {
    public TerminalDto getTerminal() {
        return getData();
    }

    @Override
    public String toString() {
        return "AssignTerminalResponse{" +
                "terminal=" + getTerminal() +
                ", success=" + isSuccess() +
                ", message='" + getMessage() + '\'' +
                '}';
    }
}
