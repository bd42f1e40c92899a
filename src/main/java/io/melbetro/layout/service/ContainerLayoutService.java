package io.melbetro.layout.service;

import org.springframework.stereotype.Service;

/**
 * Service of container-level layout operations; it offers no operation yet.
 */
@Service
public class ContainerLayoutService {
}
