/*
 * Uploads received AS2 files to a jacars archive REST service. The constructor decides once
 * whether archiving is enabled: if any connection parameter is null, the client stays null and
 * archivingDisabled reports true. archiveFile looks for a sibling file named after the physical
 * file plus ".archived". When that file is non-empty, it uploads it through createNewDocument,
 * records the returned id on the FileInfo and queues a tracking event. archiveFile then deletes
 * the sibling file. Failures are logged, not thrown, so callers are never told that archiving
 * failed.
 */
package de.ei.eas2.rest.service.archive;

import de.ei.commons.exception.BaseException;
import de.ei.eas2.common.fileio.FileIO;
import de.ei.eas2.common.fileio.MessageSaver;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;
import de.ei.eas2.threads.TTHandler;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventFactory;
import de.ei.jacars.client.entity.ArchiveTransfer;
import de.ei.jacars.client.entity.DocumentDTO;
import de.ei.jacars.client.service.DocumentDTORestService;
import de.ei.jacars.client.service.DocumentDTORestServiceImpl;
import de.ei.jacars.client.service.JacarsRestCallException;
import de.ei.jacars.client.service.UsernamePasswordAuthentication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.Assert;

public class ArchiveService
{
    private static final Logger logger = LoggerFactory.getLogger(ArchiveService.class);

    private final DocumentDTORestService            documentDTORestService;
    private final UsernamePasswordAuthentication usernamePasswordAuthentication;

    /**
     * Only host, port, scheme, username and password are required. A null timeout keeps the
     * client's default timeout.
     */
    public ArchiveService(final String host, final Integer port, final String scheme, final String username, final String password, final Integer timeout)
    {
        if (host == null || port == null || scheme == null || username == null || password == null)
        {
            logger.error("some of the jacars parameters are missing, archiving will be disabled");
            this.documentDTORestService = null;
            this.usernamePasswordAuthentication = null;
        }
        else
        {
            this.documentDTORestService = new DocumentDTORestServiceImpl(scheme, host, port);
            if (timeout != null)
            {
                // The 1000L literal makes the product a long, so 30 becomes 30000 and large values
                // cannot overflow int.
                documentDTORestService.setArchiveTimeout(timeout * 1000L); // convert seconds to milliseconds
            }
            this.usernamePasswordAuthentication = new UsernamePasswordAuthentication(username, password);
        }
    }

    public void archiveFile(Transaction transaction, Partner partner, MessageSaver.FileInfo fileInfo)
    {
        Path physFilePath = fileInfo.getPhysfile();
        // For /data/msg.bin this resolves to /data/msg.bin.archived in the same directory.
        Path archivePath = physFilePath.resolveSibling(physFilePath.getFileName().toString() + ".archived");
        try
        {
            if (!archivingDisabled())
            {
                if (FileIO.getFileSize(archivePath) != 0)
                {
                    Long archiveId = createNewDocument(archivePath, ArchiveTransferFactory.createArchiveTransferReceivedTransaction(fileInfo, transaction, partner));
                    // The id is stored on fileInfo before the event is built from that same
                    // fileInfo.
                    fileInfo.setArchiveId(String.valueOf(archiveId));
                    logger.debug("Communication archive with id '{}' has been created!", archiveId);
                    TTEvent event = TTEventFactory.createArchiveEvent(transaction, partner, fileInfo);
                    TTHandler.queueEvent(event);
                }
                else
                {
                    logger.debug("File size is 0. The file '{}' will not be archived.", fileInfo.getAs2name());
                }
            }
            else
            {
                logger.debug("Archiving is disabled, transaction will not be archived!");
            }
        }
        catch (Exception e)
        {
            // Any failure during the upload or event queueing ends here. The archive id then stays
            // unset and the method returns normally.
            logger.error("Error when archiving received file", e);
        }
        finally
        {
            try
            {
                // Runs on every path, including when archiving is disabled or the file is empty,
                // so the ".archived" copy never outlives this call.
                Files.deleteIfExists(archivePath);
            }
            catch (IOException e)
            {
                logger.error("Error when deleting temporary archive file: {}", archivePath, e);
            }
        }
    }

    /**
     * Creates a new document
     *
     * @param fileToArchivePath a path to the file to archive
     * @param archiveTransfer the metadata to set on the new document
     * @return the id of the created document
     * @throws JacarsRestCallException if an error occurs during HTTP communication
     * @throws BaseException if archiving is disabled or an error occurs with the jacars service
     */
    @Nonnull
    public Long createNewDocument(@Nonnull Path fileToArchivePath, @Nonnull ArchiveTransfer archiveTransfer) throws JacarsRestCallException, BaseException
    {
        // Assert.notNull throws IllegalArgumentException with this message when archiveTransfer is
        // null.
        Assert.notNull(archiveTransfer, "archiveTransfer is null!");
        // This public method checks again on its own, so a direct call with archiving off gets a
        // BaseException instead of failing on the null client.
        if (!archivingDisabled())
        {
            logger.trace("Create new archive for orgDocId {}", archiveTransfer.getOrgDocId());
            DocumentDTO createdArchiveDocument = documentDTORestService.createNewStreamedDocument(new FileSystemResource(fileToArchivePath), archiveTransfer, usernamePasswordAuthentication);
            return createdArchiveDocument.getId();
        }
        else
        {
            throw new BaseException("Archiving is disabled");
        }
    }

    public boolean archivingDisabled()
    {
        // The client is assigned only in the constructor, so this result never changes over the
        // object's life.
        return this.documentDTORestService == null;
    }
}
