/*
 * Manages the HxH token file as a blob of the client configuration. A selected token (base64 from
 * the UI) is decrypted first and, only if that works, written as blob and referenced from the
 * configuration as hxhTokenBlob. A token referenced by an applied configuration is detected as a
 * file and decrypted into HxhCredentials. Deleting the token removes the blob and the reference,
 * and the success action unloads the credentials. The reference loaded last is remembered, so the
 * configuration change caused by a selection does not load the same token a second time.
 */
package de.fenbetia.desktopclient.core.hxhapi.credentials.effect;

import de.fenbetia.depositbox.BlobFileReference;
import de.fenbetia.desktopclient.configuration.ClientConfigurationRepository;
import de.fenbetia.desktopclient.configuration.ClientConfigurationSelectors;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationApplied;
import de.fenbetia.desktopclient.configuration.actions.ClientConfigurationUpdateAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentials;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhCredentialsDecryptor;
import de.fenbetia.desktopclient.core.hxhapi.credentials.HxhKeyProvider;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.delete.HxhTokenDeleteAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.delete.HxhTokenDeleteSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsFileDetectedAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.load.HxhCredentialsLoadSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectFailureAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.select.HxhTokenSelectSuccessAction;
import de.fenbetia.desktopclient.core.hxhapi.credentials.effect.unavailable.HxhCredentialsNotAvailableAction;
import de.fenbetia.desktopclient.core.util.I18n;
import de.fenbetia.desktopclient.model.configuration.ClientConfiguration;
import de.fenbetia.rx.effects.EffectCreator;
import de.fenbetia.rx.models.Action;
import de.fenbetia.rx.store.Store;

import io.avaje.inject.Component;
import io.avaje.inject.PostConstruct;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class HxhCredentialsEffects extends EffectCreator {

    private static final Logger LOGGER = LoggerFactory.getLogger(HxhCredentialsEffects.class);

    /**
     * Blob name of the persisted token file in the configuration's blob directory.
     */
    static final String TOKEN_BLOB_NAME = "hxh.token";

    private final ClientConfigurationRepository repository;
    private final HxhCredentialsDecryptor decryptor;
    /**
     * Token reference whose credentials are loaded (or being loaded); null when none.
     */
    private final AtomicReference<BlobFileReference> loadedToken = new AtomicReference<>();

    public HxhCredentialsEffects(Store store, HxhKeyProvider keyProvider, ClientConfigurationRepository repository) {
        super(store);
        this.repository = repository;
        this.decryptor = new HxhCredentialsDecryptor(keyProvider);
    }

    @PostConstruct
    @Override
    public void setup() {
        final Observable<ClientConfiguration> config$ = store.select(ClientConfigurationSelectors.selectConfig);

        createEffect("Persist selected HxH token", () ->
                actions$.ofType(HxhTokenSelectAction.class)
                        .withLatestFrom(config$, Pair::of)
                        .observeOn(Schedulers.io())
                        .concatMap(pair -> selectToken(pair.getLeft(), pair.getRight())));

        createEffect("Detect HxH token file of the applied configuration", () ->
                actions$.ofType(ClientConfigurationApplied.class)
                        .filter(action -> action.getEntity().hasHxhToken())
                        .filter(action -> !action.getEntity().getHxhTokenBlob().equals(loadedToken.get()))
                        .map(action -> {
                            final ClientConfiguration config = action.getEntity();
                            loadedToken.set(config.getHxhTokenBlob());
                            final Path file = repository.resolveBlobPath(config, config.getHxhTokenBlob());
                            return new HxhCredentialsFileDetectedAction(file.toString()).followingOn(action);
                        }));

        createEffect("Decrypt detected HxH token file", () ->
                actions$.ofType(HxhCredentialsFileDetectedAction.class)
                        .observeOn(Schedulers.io())
                        .map(action -> {
                            final Path file = Path.of(action.filePath);
                            if (!Files.isRegularFile(file)) {
                                LOGGER.warn("HxH token file not found: {}", file);
                                return new HxhCredentialsNotAvailableAction().followingOn(action);
                            }
                            try {
                                final HxhCredentials credentials = decryptor.decryptFile(file);
                                LOGGER.info("HxH credentials loaded from {}", file);
                                return new HxhCredentialsLoadSuccessAction(credentials).followingOn(action);
                            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                                LOGGER.error("HxH token file {} could not be decrypted", file, e);
                                return new HxhCredentialsLoadFailureAction(errorMessage(e)).followingOn(action);
                            }
                        }));

        createEffect("Delete HxH token", () ->
                actions$.ofType(HxhTokenDeleteAction.class)
                        .withLatestFrom(config$, Pair::of)
                        .observeOn(Schedulers.io())
                        .concatMap(pair -> deleteToken(pair.getLeft(), pair.getRight())));
    }

    private Observable<Action> selectToken(HxhTokenSelectAction action, ClientConfiguration config) {
        final HxhCredentials credentials;
        final BlobFileReference token;
        try {
            final byte[] content = Base64.getDecoder().decode(Objects.requireNonNull(action.tokenFileContentBase64));
            // Decrypted before it is stored, so an unusable token never replaces a working one.
            credentials = decryptor.decrypt(content);
            token = repository.createBlob(config, TOKEN_BLOB_NAME, new ByteArrayInputStream(content));
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            LOGGER.error("Selected HxH token could not be used", e);
            return Observable.just(new HxhTokenSelectFailureAction(errorMessage(e)).followingOn(action));
        }
        loadedToken.set(token);
        LOGGER.info("HxH token persisted as {}", token);
        // Load success leaves valid false; the select success after it marks the token valid.
        return Observable.just(
                new ClientConfigurationUpdateAction(config.with(b -> b.hxhTokenBlob(token))).followingOn(action),
                new HxhCredentialsLoadSuccessAction(credentials).followingOn(action),
                new HxhTokenSelectSuccessAction().followingOn(action));
    }

    private Observable<Action> deleteToken(HxhTokenDeleteAction action, ClientConfiguration config) {
        final BlobFileReference token = config.getHxhTokenBlob();
        loadedToken.set(null);
        if (token != null) {
            try {
                repository.deleteBlobIfExists(config, token.getBlobName());
            } catch (IOException e) {
                // The reference is dropped anyway, so the left-over file is never read again.
                LOGGER.warn("HxH token file {} could not be deleted", token.getBlobName(), e);
            }
        }
        LOGGER.info("HxH token deleted");
        return Observable.just(
                new ClientConfigurationUpdateAction(config.with(b -> b.hxhTokenBlob(null))).followingOn(action),
                new HxhTokenDeleteSuccessAction().followingOn(action));
    }

    /**
     * The decryptor's own IOException messages are meant for the user; cipher failures are not.
     */
    private static String errorMessage(Exception e) {
        if (e instanceof IOException && e.getMessage() != null) {
            return e.getMessage();
        }
        return I18n.$("The token file could not be decrypted. Please download it again from HeartX Holter Web.");
    }
}
