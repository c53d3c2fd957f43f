/*
 * Implements ExternalLinkRepository on top of ExternalLinkMapper. It creates ids itself, copies
 * query results into immutable lists, and splits deletions into groups through DAOSupport before
 * handing each group to the mapper.
 */
package de.braretix.people.domain.impl.externallink;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.people.domain.externallink.ExternalLinkRepository;
import de.braretix.people.domain.model.TenantId;
import de.braretix.people.domain.model.externallink.ExternalLinkBO;
import de.braretix.people.domain.model.externallink.ExternalLinkId;
import de.braretix.people.domain.model.externallink.ValidLinkInsertModel;
import de.braretix.people.domain.model.profile.ProfileId;
import de.braretix.toolbox.mybatis.DAOSupport;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class ExternalLinkRepositoryImpl implements ExternalLinkRepository {

    private final ExternalLinkMapper _mapper;
    private final DAOSupport _daoSupport;

    @Autowired
    public ExternalLinkRepositoryImpl(final ExternalLinkMapper mapper, final DAOSupport daoSupport) {
        _mapper = mapper;
        _daoSupport = daoSupport;
    }

    @Override
    public ExternalLinkId createExternalLink(final ValidLinkInsertModel linkInsertModel,
                                             final TenantId tenantId,
                                             final ProfileId creator) {
        // The id is generated here and returned directly, so the caller gets it without reading it
        // back from the database.
        ExternalLinkId linkId = ExternalLinkId.random();

        _mapper.createExternalLink(linkId, creator, tenantId, linkInsertModel.getUri(), linkInsertModel.getDescription());
        return linkId;
    }

    @Nonnull
    @Override
    public ImmutableList<ExternalLinkBO> getAllExternalLinks(TenantId tenantId) {
        // ImmutableList.copyOf gives callers a list they cannot change, and it throws if the
        // mapper returns a null element.
        return ImmutableList.copyOf(_mapper.getAllExternalLinks(tenantId));
    }

    @Override
    public void deleteLinksById(TenantId tenantId, ImmutableSet<ExternalLinkId> linkIds) {
        // Each group of ids passed to the callback is copied into an ImmutableSet, as the mapper
        // requires, and deleted in its own tenant-scoped statement.
        _daoSupport.partition(linkIds).noResult(ids -> _mapper.deleteLinksById(tenantId, ImmutableSet.copyOf(ids)));
    }
}
