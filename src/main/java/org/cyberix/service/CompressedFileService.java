package org.cyberix.service;

import java.math.BigInteger;

import javax.ejb.Stateless;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;

/**
 * COL-19933: the compressed files asked for by a requester. A request is recorded when asked, moves
 * through IN_CREATION, IN_PROGRESS, then ACTIVE once its zip is written to {chroot}/zip/{fileName}.zip
 * (FAILED if it could not be, INACTIVE once expired).
 */
@Stateless
public class CompressedFileService {

    @PersistenceContext
    private EntityManager entityManager;

    /** The request with this id, or null if there is none. */
    public CompressedFileInfo findById(BigInteger id) {
        if (id == null || id.bitLength() > 63) {
            return null;
        }
        return entityManager.find(CompressedFileInfo.class, id.longValue());
    }

    /** A compressed-file request: who asked, its status and the file name without the .zip extension. */
    @Entity
    @Table(name = "compressed_file")
    @GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
            @Parameter(name = "sequence_name", value = "compressed_file_seq") })
    @Getter
    public static class CompressedFileInfo extends BaseEntity {

        private static final long serialVersionUID = 1L;

        @Column(name = "requester_id")
        private String requesterId;

        @Column(name = "status", length = 20)
        private String status;

        @Column(name = "file_name")
        private String fileName;
    }
}
