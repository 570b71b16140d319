/*
 * JAX-RS contract whose single endpoint, POST /decommissioning/terminals, reads a
 * TerminalDecommissioningRequestDTO as JSON and answers a list of
 * TerminalDecommissioningResponseDTO, so one call can report several results. The annotations set
 * the paths and media types, and the implementing class supplies the behaviour.
 */
package org.cyberix.api.rest.decommissioning;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.cyberix.api.rest.IBaseRs;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningRequestDTO;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningResponseDTO;

/**
 * Decommissions terminals of a billing account, or only checks that they can be (simulation).
 */
@Path("/decommissioning")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface DecommissioningRs extends IBaseRs {

    @POST
    @Path("/terminals")
    List<TerminalDecommissioningResponseDTO> decommissionTerminals(TerminalDecommissioningRequestDTO postData);
}
